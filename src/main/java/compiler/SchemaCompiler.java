package compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one scenario's schema and configuration; all of them are errors.
 */
public class SchemaCompiler
{
    private final List<String> messages = new ArrayList<>();

    public void addError(String _text)
    {
        messages.add(_text);
    }

    public void clear()
    {
        messages.clear();
    }

    public int errorCount()
    {
        return messages.size();
    }

    public int messageCount()
    {
        return messages.size();
    }

    public void printMessages()
    {
        for (String message : messages)
        {
            System.err.println("error: " + message);
        }
    }
}
