package types;

/**
 * The type of a field. Scalar kinds are plain DataTypes; strings, arrays and tuples have their own
 * classes.
 */
public class DataType
{
    /**
     * The kinds of the schema, which names them in lower case ("int32", "money").
     */
    public enum Kind
    {
        CHARACTER, INT08, UINT08, INT16, UINT16, INT32, UINT32, INT64, UINT64, FLOAT32, FLOAT64, MONEY, TIMESTAMP, STRING, ARRAY, TUPLE
    }

    /**
     * Money values travel as longs with this many decimal places.
     */
    private final static int MONEY_SCALE = 4;
    public final static DataType MONEY = new DataType(Kind.MONEY);

    private final Kind kind;

    public DataType(Kind _kind)
    {
        kind = _kind;
    }

    public Kind kind()
    {
        return kind;
    }

    /**
     * The number of decimal places, which is 0 for every kind but MONEY.
     */
    public int scale()
    {
        return kind == Kind.MONEY ? MONEY_SCALE : 0;
    }

    /**
     * The type as the schema writes it.
     */
    public String toString()
    {
        return kind.name().toLowerCase();
    }
}
