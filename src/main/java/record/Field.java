package record;

import types.DataType;

/**
 * A named, typed field of a stream or tuple. Hidden fields take no value in the test data.
 */
public class Field
{
    private final String name;
    private final DataType type;
    private final boolean hidden;

    public Field(String _name, DataType _type, boolean _hidden)
    {
        name = _name;
        type = _type;
        hidden = _hidden;
    }

    public String name()
    {
        return name;
    }

    public DataType type()
    {
        return type;
    }

    public boolean isHidden()
    {
        return hidden;
    }
}
