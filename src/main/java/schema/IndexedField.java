package schema;

import record.Field;
import types.DataType;

/**
 * A field of an IndexedStream; its number is its FIX tag, 0 when it has none.
 */
public class IndexedField extends Field
{
    private final int number;

    public IndexedField(String _name, DataType _type, boolean _hidden, int _number)
    {
        super(_name, _type, _hidden);
        number = _number;
    }

    public int number()
    {
        return number;
    }
}
