package net;

/**
 * The appliance refused a configuration request.
 */
public class ConfigException extends Exception
{
    public ConfigException(String _message)
    {
        super(_message);
    }
}
