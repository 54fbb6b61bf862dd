package adapter.channel;

import model.ModelException;

import java.io.IOException;

/**
 * A check of what the appliance sends; its result is reported under the id of its data line.
 */
public abstract class ReceiveCheck extends ChannelAction
{
    protected final int id;

    protected ReceiveCheck(int _id)
    {
        id = _id;
    }

    protected abstract void verify(AdapterChannel _channel) throws IOException;

    /**
     * A failed read fails the check; after a read timeout the text says that nothing arrived.
     */
    void sendTo(AdapterChannel _channel)
    {
        try
        {
            verify(_channel);
        }
        catch (IOException | ModelException e)
        {
            _channel.logError(id, ErrorText.describe(e));
        }
    }
}
