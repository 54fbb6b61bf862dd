/*
 * Uploads a compiled configuration to a remote device and then runs a list of channel actions
 * against its adapters. sendConfiguration first opens the initiator adapters. It then uploads the
 * configuration over TCP to the HTTP port, pauses, opens the acceptor adapters and pauses again.
 * Last, it runs each action in order on one AdapterSession. Failures become sink warnings, and the
 * session and upload channel are closed at the end.
 */
package adapter.channel;

import compiler.SchemaCompiler;
import config.Role;
import conn.Connection;
import model.Project;
import net.ConfigBuilder;
import net.ConfigException;
import net.ConfigUpload;
import net.Configuration;
import net.Sockets;
import diagnostics.ErrorHandler;
import session.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.List;

public class ConfigurationSender
{
    private final String name;
    private final SchemaCompiler compiler;
    private final Session session;
    private final Project project;
    private final ErrorHandler errorHandler;

    public ConfigurationSender(Session _session, String _name, Project _project, ErrorHandler _errorHandler, SchemaCompiler _compiler)
    {
        name = _name;
        project = _project;
        session = _session;
        errorHandler = _errorHandler;
        compiler = _compiler;
    }

    public void sendConfiguration(int _port, InetAddress _address, int _httpPort, List _actions, ReportSink _sink)
    {
        AdapterSession adapterChannel = new AdapterSession(project, _address, _sink);
        adapterChannel.openAdaptersForRole(Role.INITIATOR);
        OpenedChannel openedChannel = null;
        try
        {
            openedChannel = openSession(_port, new InetSocketAddress(_address, _httpPort), _sink);
            // A null channel means schema compile errors were already reported. Returning still
            // runs the finally block, which closes the initiator connections.
            if (openedChannel == null)
                return;
            Thread.sleep(200);
            adapterChannel.openAdaptersForRole(Role.ACCEPTOR);
            Thread.sleep(200);
            for (Object _action : _actions)
            {
                ChannelAction action = (ChannelAction) _action;
                action.sendTo(adapterChannel);
            }
        }
        catch (PortUnreachableException e)
        {
            _sink.logWarningPair("send config", "CEP Appliance is unreachable at " + _address + ":" + _httpPort);
        }
        catch (Exception e)
        {
        	// Anything else is printed and reported as a warning rather than rethrown, including
        	// an InterruptedException from the sleeps.
        	e.printStackTrace();
            _sink.logWarningPair("send config", ErrorText.describe(e));
        }
        finally
        {
            adapterChannel.close();
            if (openedChannel != null)
                openedChannel.close();
        }
    }

    private OpenedChannel openSession(int _port, InetSocketAddress _httpAddress, ReportSink _sink) throws IOException, ConfigException
    {
        // The configuration is built for the port that the caller hands in.
        Configuration configuration = new ConfigBuilder(session).build(_port, project, null, errorHandler);

        // Compiler messages are printed whenever there are any, but only errors stop the upload;
        // warnings alone let it go ahead.
        if (compiler.messageCount() > 0)
        {
            compiler.printMessages();

            if (compiler.errorCount() > 0)
            {
                _sink.logWarningPair("compile schema", "see error messages above");
                return null;
            }
        }
        Connection connection = Sockets.connectTcp(0, _httpAddress, null);
        // If the upload fails, the connection is closed here before rethrowing. If it succeeds,
        // the returned OpenedChannel owns the connection and sendConfiguration closes it.
        try
        {
            ConfigUpload.open(connection).send(configuration);
        }
        catch (IOException | ConfigException e)
        {
            connection.close();
            throw e;
        }

        return new OpenedChannel(connection, configuration.handle());
    }
}
