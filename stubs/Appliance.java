// Stand-in for the CEP appliance, a network device that cannot be had here. It runs no queries: it
// serves the appliance's HTTP port, opens the streams that an uploaded configuration lists, and
// writes every chunk that arrives on an adapter, unchanged, to the streams of the adapters routed
// from it. Over UDP an empty datagram only announces its sender. Start: java stubs/Appliance.java PORT

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Appliance
{
    private final static InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public static void main(String[] _args) throws IOException
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(_args[0]), 50, LOOPBACK);
        System.out.println("appliance stand-in listening on " + server.getLocalSocketAddress());
        while (true)
        {
            Socket client = server.accept();
            start(() -> serve(client));
        }
    }

    private static void start(Runnable _body)
    {
        Thread thread = new Thread(_body);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers the requests of one upload connection; its configurations end with it.
     */
    private static void serve(Socket _client)
    {
        Map<String, Configuration> configurations = new HashMap<>();
        try (_client)
        {
            InputStream in = new BufferedInputStream(_client.getInputStream());
            OutputStream out = _client.getOutputStream();
            for (String request = readLine(in); request != null; request = readLine(in))
            {
                int length = 0;
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in))
                {
                    if (header.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(header.substring("content-length:".length()).trim());
                }
                String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
                String[] words = request.split(" ");
                String status = "404 Not Found";
                String answer = "";
                if (words.length == 3 && words[0].matches("POST|DELETE") && words[1].startsWith("/configuration/"))
                {
                    String handle = words[1].substring("/configuration/".length());
                    Configuration old = configurations.remove(handle);
                    if (old != null)
                        old.close();
                    status = "200 OK";
                    if (words[0].equals("POST"))
                    {
                        try
                        {
                            configurations.put(handle, new Configuration(body));
                        }
                        catch (IllegalArgumentException e)
                        {
                            status = "400 Bad Request";
                            answer = e.getMessage();
                        }
                    }
                }
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        catch (IOException e)
        {
            System.err.println("upload connection: " + e);
        }
        finally
        {
            configurations.values().forEach(Configuration::close);
        }
    }

    private static String readLine(InputStream _in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = _in.read(); c != '\n'; c = _in.read())
        {
            if (c < 0)
                return line.size() > 0 ? line.toString(StandardCharsets.ISO_8859_1) : null;
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Where the chunks of an adapter are written.
     */
    private interface Target
    {
        void write(byte[] _data, int _length) throws IOException;
    }

    /**
     * The streams and routes of one uploaded configuration.
     */
    private static class Configuration
    {
        private final Map<String, List<Target>> targets = new ConcurrentHashMap<>();
        private final Map<String, Set<String>> routes = new HashMap<>();
        private final List<Closeable> resources = new CopyOnWriteArrayList<>();

        /**
         * Every line is checked before anything is opened; a line it cannot read is an
         * IllegalArgumentException. A stream that cannot be opened is reported and left out.
         */
        Configuration(String _text)
        {
            List<String[]> streams = new ArrayList<>();
            for (String line : _text.split("\n"))
            {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals("route"))
                    routes.computeIfAbsent(words[1], k -> ConcurrentHashMap.newKeySet()).add(words[2]);
                else if (words.length == 6 && words[0].equals("stream") && words[2].matches("TCP|UDP")
                        && words[3].matches("ACCEPTOR|INITIATOR") && words[5].matches("\\d{1,5}"))
                    streams.add(words);
                else if (!line.isBlank())
                    throw new IllegalArgumentException("cannot read '" + line + "'");
            }
            for (String[] stream : streams)
            {
                try
                {
                    open(stream[1], stream[2].equals("TCP"), stream[3].equals("ACCEPTOR"), InetAddress.getByName(stream[4]), Integer.parseInt(stream[5]));
                }
                catch (IOException e)
                {
                    System.err.println("stream " + String.join(" ", stream) + ": " + e);
                }
            }
        }

        private void open(String _adapter, boolean _tcp, boolean _acceptor, InetAddress _address, int _port) throws IOException
        {
            InetAddress address = _address.isAnyLocalAddress() ? LOOPBACK : _address;
            List<Target> adapterTargets = targets.computeIfAbsent(_adapter, k -> new CopyOnWriteArrayList<>());
            if (!_tcp)
            {
                DatagramSocket socket = _acceptor ? new DatagramSocket(_port, LOOPBACK) : new DatagramSocket();
                resources.add(socket::close);
                SocketAddress[] peer = { _acceptor ? null : new InetSocketAddress(address, _port) };
                if (!_acceptor)
                    socket.send(new DatagramPacket(new byte[0], 0, peer[0]));
                adapterTargets.add((data, length) -> {
                    if (peer[0] != null)
                        socket.send(new DatagramPacket(data, length, peer[0]));
                });
                start(() -> receive(_adapter, socket, peer));
            }
            else if (_acceptor)
            {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(LOOPBACK, _port));
                resources.add(server);
                start(() -> {
                    try
                    {
                        while (true)
                            connected(_adapter, server.accept(), adapterTargets);
                    }
                    catch (IOException e)
                    {
                        // closed with the configuration
                    }
                });
            }
            else
                connected(_adapter, new Socket(address, _port), adapterTargets);
        }

        private void connected(String _adapter, Socket _socket, List<Target> _targets) throws IOException
        {
            resources.add(_socket);
            OutputStream out = _socket.getOutputStream();
            Target target = (data, length) -> out.write(data, 0, length);
            _targets.add(target);
            start(() -> {
                byte[] data = new byte[65536];
                try
                {
                    for (int length = _socket.getInputStream().read(data); length >= 0; length = _socket.getInputStream().read(data))
                        route(_adapter, data, length);
                }
                catch (IOException e)
                {
                    // closed by the peer or with the configuration
                }
                _targets.remove(target);
            });
        }

        private void receive(String _adapter, DatagramSocket _socket, SocketAddress[] _peer)
        {
            byte[] data = new byte[65536];
            try
            {
                while (true)
                {
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    _socket.receive(packet);
                    _peer[0] = packet.getSocketAddress();
                    if (packet.getLength() > 0)
                        route(_adapter, data, packet.getLength());
                }
            }
            catch (IOException e)
            {
                // closed with the configuration
            }
        }

        private void route(String _from, byte[] _data, int _length)
        {
            for (String to : routes.getOrDefault(_from, Set.of()))
            {
                for (Target target : targets.getOrDefault(to, List.of()))
                {
                    try
                    {
                        target.write(_data, _length);
                    }
                    catch (IOException e)
                    {
                        System.err.println("route " + _from + " " + to + ": " + e);
                    }
                }
            }
        }

        void close()
        {
            for (Closeable resource : resources)
            {
                try
                {
                    resource.close();
                }
                catch (IOException e)
                {
                    System.err.println("close: " + e);
                }
            }
        }
    }
}
