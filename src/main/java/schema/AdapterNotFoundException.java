/*
 * A ModelException whose message quotes the missing adapter's name.
 */
package schema;

import model.ModelException;

public class AdapterNotFoundException extends ModelException
{
    public AdapterNotFoundException(String _name)
    {
        super("adapter '" + _name + "' not found");
    }
}
