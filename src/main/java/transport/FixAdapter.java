/*
 * Adds one flag to an Adapter whose kind is always FIX; SchemaParser sets it from the milliseconds
 * attribute, which gives false when missing or not 'true'.
 */
package transport;

import config.Adapter;
import config.AdapterDefinition;
import config.AdapterKind;
import config.AdapterStream;
import config.Endpoint;

import java.util.Map;

/**
 * A FIX adapter; its timestamps carry milliseconds or whole seconds.
 */
public class FixAdapter extends Adapter
{
    private final boolean milliseconds;

    public FixAdapter(String _name, AdapterDefinition _definition, Map<AdapterStream, Endpoint> _endpoints, boolean _disabled, boolean _milliseconds)
    {
        super(_name, AdapterKind.FIX, _definition, _endpoints, _disabled);
        milliseconds = _milliseconds;
    }

    public boolean useMilliseconds()
    {
        return milliseconds;
    }
}
