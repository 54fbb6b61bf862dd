/*
 * Keeps the caller's list itself, so later changes to it show through; field scans in order,
 * returning the first match or throwing FieldNotFoundException.
 */
package structure;

import record.Field;
import schema.FieldNotFoundException;

import java.util.List;

/**
 * Fields in schema order.
 */
public class FieldGroup
{
    private final List<Field> fields;

    public FieldGroup(List<Field> _fields)
    {
        fields = _fields;
    }

    public List fields()
    {
        return fields;
    }

    public Field field(String _name)
    {
        for (Field field : fields)
        {
            if (field.name().equals(_name))
                return field;
        }
        throw new FieldNotFoundException(_name);
    }
}
