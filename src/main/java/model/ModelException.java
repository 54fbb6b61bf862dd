package model;

/**
 * A schema element that is missing or does not fit.
 */
public class ModelException extends RuntimeException
{
    public ModelException(String _message)
    {
        super(_message);
    }
}
