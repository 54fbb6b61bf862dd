package adapter.channel;

/**
 * An error in a test-data file, at the given line.
 */
public class ScenarioParseException extends Exception
{
    private final int line;

    public ScenarioParseException(String _message, int _line)
    {
        super(_message);
        line = _line;
    }

    public int getLine()
    {
        return line;
    }
}
