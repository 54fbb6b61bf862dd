/*
 * Checks a received TWIME message against an expected buffer byte for byte. The expected buffer's
 * limit sets how many bytes BufferCheck reads, and a mismatch becomes one line showing both
 * messages in hex.
 */
package adapter.channel;

import config.Adapter;

import java.nio.ByteBuffer;

/**
 * Expects a TWIME message byte for byte; a difference shows both messages in hex.
 */
public class ExpectTwimeAction extends BufferCheck
{
    private final ByteBuffer expected;

    public ExpectTwimeAction(int _id, Adapter _adapter, ByteBuffer _expected, int _timeoutMillis)
    {
        super(_id, _adapter, _expected.limit(), _timeoutMillis);
        expected = _expected;
    }

    protected String describeDifferences(ByteBuffer _actual)
    {
        // ByteBuffer equality compares only the bytes between each buffer's position and limit,
        // and both counts must match.
        if (expected.equals(_actual))
            return null;
        StringBuilder buffer = new StringBuilder();
        appendDifference(0, "message", hex(expected), hex(_actual), buffer);
        return buffer.toString();
    }

    private static String hex(ByteBuffer _buffer)
    {
        StringBuilder text = new StringBuilder();
        // Reads by absolute index, so the buffer's position is left unchanged; bytes 0x0a then
        // 0xff print as "0aff".
        for (int i = _buffer.position(); i < _buffer.limit(); i++)
        {
            text.append(String.format("%02x", _buffer.get(i)));
        }
        return text.toString();
    }
}
