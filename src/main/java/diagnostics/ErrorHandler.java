package diagnostics;

import compiler.SchemaCompiler;

/**
 * Records schema and configuration errors in the compiler's messages.
 */
public class ErrorHandler
{
    private final SchemaCompiler compiler;

    public ErrorHandler(SchemaCompiler _compiler)
    {
        compiler = _compiler;
    }

    public void error(String _text)
    {
        compiler.addError(_text);
    }
}
