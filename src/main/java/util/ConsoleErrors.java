package util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Prints XML warnings and errors with their file and line to System.err; fatal errors are thrown.
 */
public class ConsoleErrors implements ErrorHandler
{
    public void warning(SAXParseException _exception)
    {
        print("warning", _exception);
    }

    public void error(SAXParseException _exception)
    {
        print("error", _exception);
    }

    public void fatalError(SAXParseException _exception) throws SAXParseException
    {
        throw _exception;
    }

    private void print(String _level, SAXParseException _exception)
    {
        System.err.println(_exception.getSystemId() + ":" + _exception.getLineNumber() + ": " + _level + ": " + _exception.getMessage());
    }
}
