/*
 * Checks a received buffer against an expected one and describes the fields that differ. A
 * whole-buffer equality test answers at once when the data match. Otherwise compareField walks the
 * field list, decodes one value per kind from both buffers in lockstep and compares them,
 * recursing into arrays and tuples with extended labels. The expected buffer is rewound afterwards
 * so it can be compared again.
 */
package adapter.channel;

import config.Adapter;
import net.Sockets;
import org.joou.ULong;
import record.Field;
import types.ArrayType;
import types.DataType;
import types.StringType;
import types.TupleType;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;

public class BufferComparison extends BufferCheck
{
    /**
     * Absolute slack for float and double fields: values within one millionth of each other count
     * as equal.
     */
    private final static double TOLERANCE = 0.000001;
    private final ByteBuffer expected;
    private final List fields;

    public BufferComparison(int _id, Adapter _adapter, ByteBuffer _expected, List _fields, int _timeoutMillis)
    {
        super(_id, _adapter, _expected.limit(), _timeoutMillis);
        expected = _expected;
        fields = _fields;
    }

    protected String describeDifferences(ByteBuffer _actual)
    {
        // ByteBuffer.equals compares the remaining bytes of both buffers, so identical data
        // returns null without decoding. A null result means no difference.
        if (expected.equals(_actual))
            return null;
        StringBuilder buffer = new StringBuilder(128);
        for (int i = 0; i < fields.size(); i++)
        {
            Field field = (Field) fields.get(i);
            compareField(i, field.name(), field.type(), _actual, buffer);
        }
        // Only the expected buffer is rewound; the received one stays where the walk ended.
        expected.rewind();
        return buffer.length() > 0 ? buffer.toString() : null;
    }

    private void compareField(int _pos, String _label, DataType _type, ByteBuffer _actual, StringBuilder _buffer)
    {
        switch (_type.kind())
        {
        // Array elements and tuple components keep the parent's index and extend its label.
        // Element 2 of a field prices is reported as prices[2], and component x of a tuple field
        // pos as pos.x.
        case ARRAY:
        {
            ArrayType array = (ArrayType) _type;
            for (int i = 0; i < array.length(); i++)
            {
                compareField(_pos, _label + "[" + i + "]", array.elementType(), _actual, _buffer);
            }
        }
            break;
        // Signed and unsigned kinds of one width share a branch because equal bits mean equal
        // values. The values reach appendDifference as signed Java types, so a UINT08 of 255
        // arrives as -1.
        case CHARACTER:
        case INT08:
        case UINT08:
        {
            byte expectedValue = expected.get();
            byte actualValue = _actual.get();
            if (expectedValue != actualValue)
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case FLOAT32:
        {
            float expectedValue = expected.getFloat();
            float actualValue = _actual.getFloat();
            // A NaN on only one side is a difference. When both are NaN, the subtraction gives
            // NaN, the > test is false, and they match. With this tolerance, 1.0 against 1.0000005
            // passes, while 1.0 against 1.00001 is reported.
            if (Float.isNaN(expectedValue) != Float.isNaN(actualValue) || Math.abs(expectedValue - actualValue) > TOLERANCE)
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);

        }
            break;
        case FLOAT64:
        {
            double expectedValue = expected.getDouble();
            double actualValue = _actual.getDouble();
            // Same rule as FLOAT32, written out: NaN matches only NaN, and other values match
            // within TOLERANCE.
            if (Double.isNaN(expectedValue) || Double.isNaN(actualValue))
            {
                if (Double.isNaN(expectedValue) != Double.isNaN(actualValue))
                    appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
            }
            else if (Math.abs(expectedValue - actualValue) > TOLERANCE)
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);

        }
            break;
        case INT16:
        case UINT16:
        {
            short expectedValue = expected.getShort();
            short actualValue = _actual.getShort();
            if (expectedValue != actualValue)
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case INT32:
        case UINT32:
        {
            int expectedValue = expected.getInt();
            int actualValue = _actual.getInt();
            if (expectedValue != actualValue)
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case INT64:
        case TIMESTAMP:
        {
            long expectedValue = expected.getLong();
            long actualValue = _actual.getLong();
            if (expectedValue != actualValue)
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case MONEY:
        {
            // Both longs get the same MONEY scale, so BigDecimal.equals, which also compares
            // scale, matches exactly when the raw longs are equal.
            BigDecimal expectedValue = BigDecimal.valueOf(expected.getLong(), DataType.MONEY.scale());
            BigDecimal actualValue = BigDecimal.valueOf(_actual.getLong(), DataType.MONEY.scale());
            if (!expectedValue.equals(actualValue))
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case STRING:
        {
            StringType str = (StringType) _type;
            // Strings are fixed-length byte fields. One array serves both sides, because each
            // String is decoded before the next get overwrites the array.
            byte[] bytes = new byte[str.length()];
            expected.get(bytes);
            String expectedValue = new String(bytes, Sockets.CHARSET);
            _actual.get(bytes);
            String actualValue = new String(bytes, Sockets.CHARSET);
            if (!expectedValue.equals(actualValue))
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case UINT64:
        {
            ULong expectedValue = ULong.valueOf(expected.getLong());
            ULong actualValue = ULong.valueOf(_actual.getLong());
            if (!expectedValue.equals(actualValue))
                appendDifference(_pos, _label, expectedValue, actualValue, _buffer);
        }
            break;
        case TUPLE:
        {
            TupleType tuple = (TupleType) _type;
            for (Field component : (List<Field>) tuple.definition().fields())
            {
                compareField(_pos, _label + "." + component.name(), component.type(), _actual, _buffer);
            }
        }
            break;
        // Other kinds read no bytes from either buffer.
        default:
            break;
        }
    }
}
