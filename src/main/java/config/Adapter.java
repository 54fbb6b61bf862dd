package config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An adapter of the appliance with its streams in file order, each with its endpoint.
 */
public class Adapter
{
    private final String name;
    private final AdapterKind kind;
    private final AdapterDefinition definition;
    private final Map<AdapterStream, Endpoint> endpoints;
    private final boolean disabled;

    public Adapter(String _name, AdapterKind _kind, AdapterDefinition _definition, Map<AdapterStream, Endpoint> _endpoints, boolean _disabled)
    {
        name = _name;
        kind = _kind;
        definition = _definition;
        endpoints = _endpoints;
        disabled = _disabled;
    }

    public String name()
    {
        return name;
    }

    public AdapterKind kind()
    {
        return kind;
    }

    public AdapterDefinition definition()
    {
        return definition;
    }

    public List<AdapterStream> streams()
    {
        return new ArrayList<>(endpoints.keySet());
    }

    public AdapterStream defaultStream()
    {
        return endpoints.keySet().iterator().next();
    }

    /**
     * Returns null when the adapter has no stream of that name.
     */
    public AdapterStream stream(String _name)
    {
        for (AdapterStream stream : endpoints.keySet())
        {
            if (stream.name().equals(_name))
                return stream;
        }
        return null;
    }

    public Endpoint endpoint(AdapterStream _stream)
    {
        return endpoints.get(_stream);
    }

    /**
     * The appliance listens on an acceptor's streams, so this program connects to them as a client.
     */
    public boolean isClient()
    {
        return definition.role() == Role.ACCEPTOR;
    }

    public boolean isDisabled()
    {
        return disabled;
    }
}
