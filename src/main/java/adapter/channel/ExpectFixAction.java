package adapter.channel;

import config.Adapter;
import net.Sockets;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Expects a FIX message holding the given tag values; other tags are not looked at.
 */
public class ExpectFixAction extends BufferCheck
{
    private final Map<Integer, String> expected;

    public ExpectFixAction(int _id, Adapter _adapter, Map _expected, int _length, int _timeoutMillis)
    {
        super(_id, _adapter, _length, _timeoutMillis);
        expected = _expected;
    }

    protected String describeDifferences(ByteBuffer _actual)
    {
        Map<String, String> received = new HashMap<>();
        for (String field : Sockets.CHARSET.decode(_actual).toString().split("\u0001"))
        {
            int pos = field.indexOf('=');
            if (pos > 0)
                received.put(field.substring(0, pos), field.substring(pos + 1));
        }
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<Integer, String> tag : new TreeMap<>(expected).entrySet())
        {
            String value = received.get(tag.getKey().toString());
            if (!tag.getValue().equals(value))
                appendDifference(tag.getKey(), "tag " + tag.getKey(), tag.getValue(), value == null ? "nothing" : value, buffer);
        }
        return buffer.length() > 0 ? buffer.toString() : null;
    }
}
