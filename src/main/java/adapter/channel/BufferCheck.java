package adapter.channel;

import config.Adapter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads one message of a known length from an adapter and reports how it differs from the
 * expected one.
 */
public abstract class BufferCheck extends ReceiveCheck
{
    private final Adapter adapter;
    private final int length;
    private final int timeoutMillis;

    protected BufferCheck(int _id, Adapter _adapter, int _length, int _timeoutMillis)
    {
        super(_id);
        adapter = _adapter;
        length = _length;
        timeoutMillis = _timeoutMillis;
    }

    protected void verify(AdapterChannel _channel) throws IOException
    {
        _channel.logError(id, describeDifferences(_channel.read(adapter, length, timeoutMillis)));
    }

    /**
     * Returns null when the received message is as expected.
     */
    protected abstract String describeDifferences(ByteBuffer _actual);

    /**
     * Appends one line "label: expected X, received Y".
     */
    protected void appendDifference(int _pos, String _label, Object _expected, Object _actual, StringBuilder _buffer)
    {
        if (_buffer.length() > 0)
            _buffer.append('\n');
        _buffer.append(_label).append(": expected ").append(_expected).append(", received ").append(_actual);
    }
}
