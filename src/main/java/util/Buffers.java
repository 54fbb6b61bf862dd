package util;

import net.Sockets;

import java.nio.ByteBuffer;

public class Buffers
{
    /**
     * A heap buffer in network (big-endian) byte order.
     */
    public static ByteBuffer allocate(int _capacity)
    {
        return ByteBuffer.allocate(_capacity);
    }

    public static byte[] toBytes(String _text)
    {
        return _text.getBytes(Sockets.CHARSET);
    }
}
