/*
 * A ModelException that quotes the field's name in its message and also keeps the bare name for
 * getFieldName.
 */
package schema;

import model.ModelException;

public class FieldNotFoundException extends ModelException
{
    private final String fieldName;

    public FieldNotFoundException(String _fieldName)
    {
        super("field '" + _fieldName + "' not found");
        fieldName = _fieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }
}
