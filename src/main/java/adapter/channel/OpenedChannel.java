package adapter.channel;

import conn.Connection;
import net.ConfigException;
import net.ConfigUpload;

import java.io.IOException;

/**
 * An uploaded configuration and the connection it was uploaded on.
 */
class OpenedChannel
{
    private final Connection connection;
    private final int handle;

    OpenedChannel(Connection _connection, int _handle)
    {
        connection = _connection;
        handle = _handle;
    }

    /**
     * Removes the configuration from the appliance and closes the connection. It runs in a finally
     * block, so failures are printed, not thrown.
     */
    void close()
    {
        try
        {
            try
            {
                ConfigUpload.open(connection).request("DELETE", handle, "");
            }
            finally
            {
                connection.close();
            }
        }
        catch (IOException | ConfigException e)
        {
            System.err.println("close configuration " + handle + ": " + ErrorText.describe(e));
        }
    }
}
