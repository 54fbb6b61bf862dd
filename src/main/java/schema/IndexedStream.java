package schema;

import config.Adapter;
import record.Field;

import java.util.List;

/**
 * An input whose fields carry FIX tag numbers; all its fields are IndexedFields.
 */
public class IndexedStream extends InputStream
{
    public IndexedStream(String _name, List<Field> _fields, Adapter _adapter)
    {
        super(_name, _fields, _adapter);
    }
}
