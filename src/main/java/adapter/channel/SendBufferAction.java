package adapter.channel;

import config.Adapter;
import config.AdapterStream;
import model.ModelException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An action that writes one prepared buffer to an adapter stream.
 */
public class SendBufferAction extends ChannelAction
{
    private final ByteBuffer buffer;
    private final int id;
    private final Adapter adapter;
    private final AdapterStream stream;

    public SendBufferAction(int _id, Adapter _adapter, AdapterStream _stream, ByteBuffer _buffer)
    {
        assert (_adapter != null);
        id = _id;
        adapter = _adapter;
        stream = _stream;
        buffer = _buffer;
    }

    /**
     * Write failures are logged as an event under id instead of thrown, so the remaining
     * actions still run.
     */
    void sendTo(AdapterChannel _channel)
    {
        try
        {
            _channel.write(adapter, stream, buffer);
        }
        catch (IOException | ModelException e)
        {
            _channel.logEvent(id, ErrorText.describe(e));
        }
    }
}
