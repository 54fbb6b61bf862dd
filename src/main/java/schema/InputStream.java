package schema;

import config.Adapter;
import record.Field;

import java.util.List;

/**
 * A stream that the appliance receives on an adapter.
 */
public class InputStream extends Stream
{
    private final Adapter adapter;

    public InputStream(String _name, List<Field> _fields, Adapter _adapter)
    {
        super(_name, _fields);
        adapter = _adapter;
    }

    public Adapter adapter()
    {
        return adapter;
    }
}
