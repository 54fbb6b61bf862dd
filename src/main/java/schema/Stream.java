package schema;

import record.Field;
import structure.FieldGroup;

import java.util.List;

/**
 * A named stream of records of the schema.
 */
public class Stream extends FieldGroup
{
    private final String name;

    public Stream(String _name, List<Field> _fields)
    {
        super(_fields);
        name = _name;
    }

    public String name()
    {
        return name;
    }
}
