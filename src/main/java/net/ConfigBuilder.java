package net;

import config.Adapter;
import config.AdapterStream;
import diagnostics.ErrorHandler;
import model.OutputAction;
import model.Project;
import schema.InputStream;
import session.Session;

/**
 * Writes the appliance's configuration text: a "stream" line for every stream of every enabled
 * adapter, then a "route" line for every output, from the adapter of its input to its own.
 */
public class ConfigBuilder
{
    private final Session session;

    public ConfigBuilder(Session _session)
    {
        session = _session;
    }

    /**
     * _port and _options are not needed by the configuration text.
     */
    public Configuration build(int _port, Project _project, Object _options, ErrorHandler _errors)
    {
        StringBuilder text = new StringBuilder();
        for (Adapter adapter : _project.adapters())
        {
            if (adapter.isDisabled())
                continue;
            for (AdapterStream stream : adapter.streams())
            {
                text.append("stream ").append(adapter.name()).append(' ').append(adapter.endpoint(stream).protocol()).append(' ')
                        .append(adapter.definition().role()).append(' ').append(stream.address().getHostAddress()).append(' ')
                        .append(stream.port()).append('\n');
            }
        }
        for (OutputAction output : _project.findAll(OutputAction.class))
        {
            if (output.stream() instanceof InputStream)
                text.append("route ").append(((InputStream) output.stream()).adapter().name()).append(' ').append(output.adapter().name()).append('\n');
            else
                _errors.error("output '" + output.name() + "': stream '" + output.stream().name() + "' is not an input stream");
        }
        return new Configuration(text.toString(), session.nextHandle());
    }
}
