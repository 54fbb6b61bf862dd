package conn;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A connection to one stream of the appliance.
 */
public interface Connection
{
    /**
     * One receive into the buffer, up to its limit; a SocketTimeoutException when nothing arrives
     * in time.
     */
    void read(ByteBuffer _buffer, int _timeoutMillis) throws IOException;

    /**
     * Writes the buffer's remaining bytes.
     */
    void write(ByteBuffer _buffer) throws IOException;

    void close() throws IOException;
}
