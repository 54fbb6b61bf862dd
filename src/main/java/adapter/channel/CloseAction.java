package adapter.channel;

import config.Adapter;
import config.AdapterStream;

import java.io.IOException;

/**
 * Closes the connection to one adapter stream, or to its default stream when the stream is null.
 */
public class CloseAction extends ChannelAction
{
    private final Adapter adapter;
    private final AdapterStream stream;
    private final int id;

    public CloseAction(Adapter _adapter, AdapterStream _stream, int _id)
    {
        adapter = _adapter;
        stream = _stream;
        id = _id;
    }

    /**
     * A failure is logged as an event under id, as SendBufferAction does.
     */
    void sendTo(AdapterChannel _channel)
    {
        try
        {
            _channel.closeAdapter(adapter, stream);
        }
        catch (IOException e)
        {
            _channel.logEvent(id, ErrorText.describe(e));
        }
    }
}
