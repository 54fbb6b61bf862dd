package adapter.channel;

public class ErrorText
{
    /**
     * The exception's message, or its class's simple name when it has none.
     */
    public static String describe(Exception _exception)
    {
        String message = _exception.getMessage();
        return message != null ? message : _exception.getClass().getSimpleName();
    }
}
