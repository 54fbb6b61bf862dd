/*
 * Opens TCP and UDP connections in either direction and wraps them as Connection objects.
 * connectTcp and connectUdp reach a remote address, while listenTcp and bindUdp wait on a local
 * port. A listening TCP connection accepts its peer inside its first read or write, and a bound
 * UDP connection learns its peer from each datagram it receives. Reads turn a socket timeout into
 * a SocketTimeoutException that names the wait, and writes send the buffer's remaining bytes and
 * move its position to the limit.
 */
package net;

import conn.Connection;
import conn.ConnectionListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * TCP and UDP connections to the appliance. Over UDP an empty datagram carries no data: it only
 * tells the receiver where to send, so each side announces itself with one.
 */
public class Sockets
{
    /**
     * ISO-8859-1 maps each byte to one character and back, so decoding and encoding text never
     * changes a byte.
     */
    public final static Charset CHARSET = StandardCharsets.ISO_8859_1;
    /**
     * How long a write waits for the peer of a listening stream to connect or announce itself.
     */
    private final static int PEER_MILLIS = 5000;
    private final static int CONNECT_MILLIS = 5000;

    /**
     * A refused connection is thrown as a PortUnreachableException.
     */
    public static Connection connectTcp(int _localPort, InetSocketAddress _remote, InetAddress _localAddress) throws IOException
    {
        Socket socket = new Socket();
        try
        {
            // Binding first fixes the local address and port; the connect then waits at most five
            // seconds.
            socket.bind(new InetSocketAddress(_localAddress, _localPort));
            socket.connect(_remote, CONNECT_MILLIS);
        }
        catch (IOException e)
        {
            socket.close();
            // The socket is closed before rethrowing so a failed connect does not keep the local
            // port bound.
            throw e instanceof ConnectException ? new PortUnreachableException(e.getMessage()) : e;
        }
        return new TcpConnection(null, socket, null);
    }

    public static Connection connectUdp(int _localPort, InetSocketAddress _remote) throws IOException
    {
        DatagramSocket socket = new DatagramSocket(_localPort);
        // Sent before any data so the remote side learns this socket's address and port.
        socket.send(new DatagramPacket(new byte[0], 0, _remote));
        return new UdpConnection(socket, _remote);
    }

    /**
     * Writes go to the last sender.
     */
    public static Connection bindUdp(int _port) throws IOException
    {
        // Starts with no peer: the first write waits for a sender, and every receive replaces the
        // peer.
        return new UdpConnection(new DatagramSocket(_port), null);
    }

    /**
     * The peer is accepted on first use, and then a non-null listener is told.
     */
    public static Connection listenTcp(int _port, ConnectionListener _listener) throws IOException
    {
        ServerSocket server = new ServerSocket();
        // Address reuse lets the port be bound again soon after an earlier socket on it was
        // closed.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(_port));
        return new TcpConnection(server, null, _listener);
    }

    private static class TcpConnection implements Connection
    {
        private final ServerSocket server;
        private final ConnectionListener listener;
        private Socket socket;

        TcpConnection(ServerSocket _server, Socket _socket, ConnectionListener _listener)
        {
            server = _server;
            socket = _socket;
            listener = _listener;
        }

        /**
         * Accepts the peer on first use, waiting up to _timeoutMillis. An accept timeout throws
         * SocketTimeoutException and leaves socket null, so a later call tries again.
         */
        private Socket socket(int _timeoutMillis) throws IOException
        {
            if (socket == null)
            {
                server.setSoTimeout(_timeoutMillis);
                socket = server.accept();
                if (listener != null)
                    listener.accepted(this);
            }
            return socket;
        }

        public void read(ByteBuffer _buffer, int _timeoutMillis) throws IOException
        {
            try
            {
                Socket connected = socket(_timeoutMillis);
                connected.setSoTimeout(_timeoutMillis);
                // A single read may return fewer bytes than remain, so a message can arrive in
                // parts across calls.
                int count = connected.getInputStream().read(_buffer.array(), _buffer.arrayOffset() + _buffer.position(), _buffer.remaining());
                if (count < 0)
                    throw new EOFException("connection closed by the peer");
                _buffer.position(_buffer.position() + count);
            }
            catch (SocketTimeoutException e)
            {
                // Rethrown with the wait in its message, which ReceiveCheck then reports as the
                // failure text.
                throw new SocketTimeoutException("nothing arrived within " + _timeoutMillis + " ms");
            }
        }

        public void write(ByteBuffer _buffer) throws IOException
        {
            // A write on a listening stream waits up to five seconds for the appliance to connect.
            socket(PEER_MILLIS).getOutputStream().write(_buffer.array(), _buffer.arrayOffset() + _buffer.position(), _buffer.remaining());
            _buffer.position(_buffer.limit());
        }

        public void close() throws IOException
        {
            if (socket != null)
                socket.close();
            if (server != null)
                server.close();
        }
    }

    private static class UdpConnection implements Connection
    {
        private final DatagramSocket socket;
        private SocketAddress peer;

        UdpConnection(DatagramSocket _socket, SocketAddress _peer)
        {
            socket = _socket;
            peer = _peer;
        }

        /**
         * Receives one datagram and takes its sender as the peer. Empty ones are skipped unless
         * _length is 0, which waits for any sender.
         */
        private int receive(byte[] _array, int _offset, int _length, int _timeoutMillis) throws IOException
        {
            socket.setSoTimeout(_timeoutMillis);
            DatagramPacket packet = new DatagramPacket(_array, _offset, _length);
            do
            {
                // The data is set again on each pass because a received datagram shrinks the
                // packet's length to its own size; otherwise, after an empty datagram, the next
                // receive would have room for no bytes.
                packet.setData(_array, _offset, _length);
                socket.receive(packet);
                peer = packet.getSocketAddress();
            }
            while (packet.getLength() == 0 && _length > 0);
            return packet.getLength();
        }

        public void read(ByteBuffer _buffer, int _timeoutMillis) throws IOException
        {
            try
            {
                // DatagramSocket discards datagram bytes that do not fit, so a read takes one
                // datagram, cut to the buffer's remaining space.
                int count = receive(_buffer.array(), _buffer.arrayOffset() + _buffer.position(), _buffer.remaining(), _timeoutMillis);
                _buffer.position(_buffer.position() + count);
            }
            catch (SocketTimeoutException e)
            {
                throw new SocketTimeoutException("nothing arrived within " + _timeoutMillis + " ms");
            }
        }

        public void write(ByteBuffer _buffer) throws IOException
        {
            // With no peer yet, a zero-length receive takes the first datagram of any size as the
            // announcement, waiting up to five seconds.
            if (peer == null)
                receive(_buffer.array(), 0, 0, PEER_MILLIS);
            socket.send(new DatagramPacket(_buffer.array(), _buffer.arrayOffset() + _buffer.position(), _buffer.remaining(), peer));
            // The position moves to the limit to show every byte was sent, as in the TCP write.
            _buffer.position(_buffer.limit());
        }

        public void close()
        {
            socket.close();
        }
    }
}
