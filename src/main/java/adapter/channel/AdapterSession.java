/*
 * Keeps one socket connection per adapter stream towards a single target address, and passes
 * reads, writes and log calls through it. getOrCreateConnection creates connections lazily and
 * caches them by stream; openAdapter, write, read and the bulk openAdaptersForRole all go through
 * it. The adapter's role and protocol choose between UDP connect or bind and TCP connect or
 * listen. Server streams on a non-local address get no connection. close releases every connection
 * held.
 */
package adapter.channel;

import config.Adapter;
import config.AdapterStream;
import config.Endpoint;
import config.Protocol;
import config.Role;
import config.SourceAddress;
import conn.Connection;
import model.Project;
import net.Sockets;
import util.Buffers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterSession implements AdapterChannel
{
    private final InetAddress address;
    /**
     * Reused by every read: each call clears it, and the returned buffer is overwritten by the
     * next read, so callers must consume it first.
     */
    private final ByteBuffer sharedBuffer = Buffers.allocate(8192);
    private final ReportSink reporter;
    /**
     * Maps an AdapterKey built from the stream alone to its open Connection; an entry exists only
     * when a connection was actually created.
     */
    private final Map connections = new HashMap();
    private final Project project;

    AdapterSession(Project _project, InetAddress _address, ReportSink _reporter)
    {
        project = _project;
        address = _address;
        reporter = _reporter;
    }

    public void logInfo(String _message)
    {
        reporter.logInfo(_message);
    }

    public void logDetail(String _category, String _message, String _detail)
    {
        reporter.logDetail(_category, _message, _detail);
    }

    public void close()
    {
        // A failed close is logged and the loop carries on, so one bad socket does not leave the
        // rest open; clearing afterwards lets later calls reconnect.
        for (Object o : connections.values())
        {
            Connection connection = (Connection) o;

            try
            {
                connection.close();
            }
            catch (IOException e)
            {
                reporter.logPair("close connection", ErrorText.describe(e));
            }
        }
        connections.clear();
    }

    public void closeAdapter(Adapter _adapter, AdapterStream _stream) throws IOException
    {
        // A null stream means the adapter's default stream, the same substitution
        // getOrCreateConnection makes, so the same key is found.
        if (_stream == null)
            _stream = _adapter.defaultStream();
        AdapterKey key = new AdapterKey(_stream);
        // The entry is removed before closing, so the map forgets it even if close throws.
        Connection connection = (Connection) connections.remove(key);
        if (connection == null)
            throw new IOException("adapter " + _adapter.name() + ":" + _stream + " not opened (yet?)");
        connection.close();
    }

    public void logEvent(int _id, String _text)
    {
        reporter.logEvent(_id, _text);
    }

    public void logPair(String _key, String _value)
    {
        reporter.logPair(_key, _value);
    }

    public void logWarning(int _id, String _text)
    {
        reporter.logWarning(_id, _text);
    }

    public void logWarningPair(String _key, String _value)
    {
        reporter.logWarningPair(_key, _value);
    }

    private Connection requireAdapter(Adapter _adapter, AdapterStream _stream) throws IOException
    {
        if (_adapter == null)
            return null;
        // A null adapter yields null. A null connection means a server-side stream on a non-local
        // address, and it is reported as a third-party configuration.
        Connection connection = getOrCreateConnection(_adapter, _stream);
        if (connection != null)
            return connection;
        throw thirdPartyError(_adapter);
    }

    private Connection requireDefaultAdapter(Adapter _adapter) throws IOException
    {
        if (_adapter == null)
            return null;
        Connection connection = getOrCreateConnection(_adapter, null);
        if (connection != null)
            return connection;
        throw thirdPartyError(_adapter);
    }

    public Project getProject()
    {
        return project;
    }

    private boolean isLocalAddress(AdapterStream _stream)
    {
        // A wildcard stream address counts as local. Otherwise the session address must belong to
        // one of this host's interfaces and equal the stream's address. A failed interface lookup
        // counts as not local.
        if (_stream.isAnyAddress())
            return true;
        try
        {
            return NetworkInterface.getByInetAddress(address) != null && address.equals(_stream.address());
        }
        catch (SocketException e)
        {
            return false;
        }
    }

    public void openAdapter(Adapter _adapter, AdapterStream _stream) throws IOException
    {
        // The result is discarded, so opening a server stream on a non-local address silently does
        // nothing.
        getOrCreateConnection(_adapter, _stream);
    }

    private Connection getOrCreateConnection(Adapter _adapter, AdapterStream _stream) throws IOException
    {
        if (_stream == null)
            _stream = _adapter.defaultStream();
        AdapterKey key = new AdapterKey(_stream);

        Connection connection = (Connection) connections.get(key);
        if (connection == null)
        {
            // Client adapters always connect to the stream's port. Server adapters bind or listen
            // only when isLocalAddress holds; otherwise connection stays null and nothing is
            // cached. Any protocol other than UDP is asserted to be TCP.
            Endpoint endpoint = _adapter.endpoint(_stream);
            if (endpoint.protocol() == Protocol.UDP)
            {
                if (_adapter.isClient())
                {
                    SourceAddress sourceAddress = _stream.sourceAddress();
                    // The UDP target is the session address, unless the stream names a source
                    // address; then that address is used with the same port.
                    if (sourceAddress == null)
                      connection = Sockets.connectUdp(0, new InetSocketAddress(address, _stream.port()));
                    else
                        connection = Sockets.connectUdp(0, new InetSocketAddress(sourceAddress.address(), _stream.port()));
                }
                else if (isLocalAddress(_stream))
                    connection = Sockets.bindUdp(_stream.port());
            }
            else
            {
                assert (endpoint.protocol() == Protocol.TCP);
                if (_adapter.isClient())
                {
                    connection = Sockets.connectTcp(0, new InetSocketAddress(address, _stream.port()), null);
                }
                else if (isLocalAddress(_stream))
                {
                    connection = Sockets.listenTcp(_stream.port(), null);
                }
            }

            // Only non-null results are cached, so a later call tries again for a stream that got
            // no connection.
            if (connection != null)
                connections.put(key, connection);
        }
        return connection;
    }

    public void openAdaptersForRole(Role _role)
    {
        Iterator it = project.adapters().iterator();
        while (it.hasNext())
        {
            Adapter adapter = (Adapter) it.next();
            // The adapter named $initAdapter and disabled adapters are skipped. Of the rest, only
            // those whose definition has the requested role are opened, stream by stream.
            if (adapter.name().equals("$initAdapter"))
            	continue;
            if (adapter.isDisabled())
            	continue;
            if (_role == adapter.definition().role())
            {
                for (Object o : adapter.streams())
                {
                    try
                    {
                        AdapterStream stream = (AdapterStream) o;
                        getOrCreateConnection(adapter, stream);
                    }
                    catch (IOException e)
                    {
                        logWarningPair("open connection for adapter " + adapter.name(), ErrorText.describe(e));
                    }
                }
            }
        }
    }

    public ByteBuffer read(Adapter _adapter, int _length, int _timeoutMillis) throws IOException
    {
        // Reads always use the default stream. The limit bounds the read to _length bytes, and a
        // _length above the buffer's capacity makes limit throw IllegalArgumentException. flip
        // then exposes what was read, from position 0.
        Connection connection = requireDefaultAdapter(_adapter);
        sharedBuffer.clear();
        sharedBuffer.limit(_length);
        connection.read(sharedBuffer, _timeoutMillis);
        sharedBuffer.flip();
        return sharedBuffer;
    }

    public void write(Adapter _adapter, AdapterStream _stream, ByteBuffer _buffer) throws IOException
    {
        Connection connection = requireAdapter(_adapter, _stream);
        connection.write(_buffer);
    }

    public void logError(int _id, String _text)
    {
        reporter.logError(_id, _text);
    }

	@Override
	public void logStatus(int _id)
	{
        reporter.logStatus(_id);
	}

    private IOException thirdPartyError(Adapter _adapter)
    {
        return new IOException("adaper '" + _adapter.name() + "' is configured for third party (" + _adapter.definition().thirdParty().name() + ")");
    }
}
