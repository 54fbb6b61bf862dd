/*
 * A ModelException whose message quotes the missing stream's name.
 */
package schema;

import model.ModelException;

public class StreamNotFoundException extends ModelException
{
    public StreamNotFoundException(String _name)
    {
        super("stream '" + _name + "' not found");
    }
}
