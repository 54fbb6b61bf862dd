package types;

/**
 * A fixed-width string of at most length bytes.
 */
public class StringType extends DataType
{
    private final int length;

    public StringType(int _length)
    {
        super(Kind.STRING);
        length = _length;
    }

    public int length()
    {
        return length;
    }

    public String toString()
    {
        return "string(" + length + ")";
    }
}
