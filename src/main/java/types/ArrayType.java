/*
 * Wraps an element type and a count under Kind.ARRAY; toString writes the element type and then
 * the count, so three int32 values print as int32[3].
 */
package types;

/**
 * A fixed number of elements of one type.
 */
public class ArrayType extends DataType
{
    private final int length;
    private final DataType elementType;

    public ArrayType(int _length, DataType _elementType)
    {
        super(Kind.ARRAY);
        length = _length;
        elementType = _elementType;
    }

    public int length()
    {
        return length;
    }

    public DataType elementType()
    {
        return elementType;
    }

    public String toString()
    {
        return elementType + "[" + length + "]";
    }
}
