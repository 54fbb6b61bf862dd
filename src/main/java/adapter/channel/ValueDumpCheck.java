/*
 * Reads one record from an adapter and reports its decoded field values as text. verify reads the
 * configured number of bytes through the channel. describeRecord decodes each field in order with
 * readValue, and appendField writes one right-aligned label per line. The text goes to logError
 * under the check's id. Arrays and tuples decode recursively and print through appendArray and
 * appendTuple.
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

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;

public class ValueDumpCheck extends ReceiveCheck
{
    private final Adapter adapter;
    private final int length;
    private final int timeoutMillis;
    private final List fields;

    public ValueDumpCheck(int _id, Adapter _adapter, int _length, List _fields, int _timeoutMillis)
    {
        super(_id);
        assert (_adapter != null);
        adapter = _adapter;
        length = _length;
        fields = _fields;
        timeoutMillis = _timeoutMillis;
    }

    /**
     * Prints elements as [0]=a, [1]=b without enclosing brackets. A null array prints null, and an
     * empty one prints {}.
     */
    private void appendArray(Object[] _array, StringBuilder _buffer)
    {
        if (_array == null)
        {
            _buffer.append("null");
            return;
        }

        final int iMax = _array.length - 1;
        if (iMax == -1)
        {
            _buffer.append("{}");
            return;
        }

        for (int i = 0;; i++)
        {
            _buffer.append("[").append(i).append("]=");
            appendValue(_array[i], _buffer);
            if (i == iMax)
                return;
            _buffer.append(", ");
        }
    }

    /**
     * Prints components in entry order as {name=value, ...}, or {} when there are none.
     */
    private void appendTuple(ValueMap _tuple, StringBuilder _buffer)
    {
        final int iMax = _tuple.entries.size() - 1;
        if (iMax == -1)
        {
            _buffer.append("{}");
            return;
        }
        _buffer.append('{');
        for (int i = 0;; i++)
        {
            _buffer.append(((ValueEntry) _tuple.entries.get(i)).name).append("=");
            appendValue(((ValueEntry) _tuple.entries.get(i)).value, _buffer);
            if (i == iMax)
            {
                _buffer.append('}');
                return;
            }
            _buffer.append(", ");
        }
    }

    private void appendValue(Object _value, StringBuilder _buffer)
    {
        // Arrays built by readValue hold boxed elements, so the Object[] cast holds, and nested
        // arrays and tuples recurse.
        if (_value.getClass().isArray())
            appendArray((Object[])_value, _buffer);
        else if (_value instanceof ValueMap)
            appendTuple((ValueMap)_value, _buffer);
        else
            _buffer.append(_value);
    }

    private Object readValue(DataType _type, ByteBuffer _buffer)
    {
        Object value = null;
        switch (_type.kind())
        {
        case ARRAY:
        {
            ArrayType array = (ArrayType) _type;
            // The first element is read before the array exists, because its runtime class decides
            // the array's component type. The other elements follow in buffer order.
            Object firstElement = readValue(array.elementType(), _buffer);
            value = Array.newInstance(firstElement.getClass(), array.length());
            Array.set(value, 0, firstElement);
            for (int i = 1; i < array.length(); i++)
            {
                Array.set(value, i, readValue(array.elementType(), _buffer));
            }
        }
            break;
        case CHARACTER:
        case INT08:
        case UINT08:
        {
            // Unsigned kinds widen to a larger type so they print without sign. Byte 0xFF reads as
            // 255 for UINT08 and -1 for INT08. UINT16 gives an int, UINT32 a long and UINT64 a
            // ULong.
            value = _type.kind() == DataType.Kind.UINT08 ? (Object) Byte.toUnsignedInt(_buffer.get()) : _buffer.get();
        }
            break;
        case FLOAT32:
        {
            value = _buffer.getFloat();
        }
            break;
        case FLOAT64:
            value = _buffer.getDouble();
            break;
        case INT16:
        case UINT16:
        {
            value = _type.kind() == DataType.Kind.UINT16 ? (Object) Short.toUnsignedInt(_buffer.getShort()) : _buffer.getShort();
        }
            break;
        case INT32:
        case UINT32:
        {
            value = _type.kind() == DataType.Kind.UINT32 ? (Object) Integer.toUnsignedLong(_buffer.getInt()) : _buffer.getInt();
        }
            break;
        case INT64:
        case TIMESTAMP:
        {
            value = _buffer.getLong();
        }
            break;
        case MONEY:
        {
            // The raw long is the unscaled value; with a scale of 2, the long 12345 would print as
            // 123.45.
            value = BigDecimal.valueOf(_buffer.getLong(), DataType.MONEY.scale());
        }
            break;
        case STRING:
        {
            StringType str = (StringType) _type;
            // Every byte of the fixed-length field is decoded with the socket charset, with no
            // trimming.
            byte[] bytes = new byte[str.length()];
            _buffer.get(bytes);
            value = new String(bytes, Sockets.CHARSET);
        }
            break;
        case UINT64:
        {
            value = ULong.valueOf(_buffer.getLong());
        }
            break;
        case TUPLE:
        {
            ValueMap tuple = new ValueMap();
            TupleType tupleType = (TupleType) _type;
            for (Field component : (List<Field>) tupleType.definition().fields())
            {
                tuple.put(component.name(), readValue(component.type(), _buffer));
            }
            value = tuple;
        }
            break;
        }
        return value;
    }

    private void appendField(String _pattern, int _pos, String _label, Object _value, StringBuilder _buffer)
    {
        assert (_value != null);
        // The newline goes before each field after the first, so the text has no trailing line
        // break.
        if (_buffer.length() > 0 && _pos > 0)
            _buffer.append('\n');
        StringBuilder valueBuffer = new StringBuilder();
        appendValue(_value, valueBuffer);
        _buffer.append(String.format(_pattern, _label)).append(": ").append(valueBuffer);
    }

    protected String describeRecord(List _fields, ByteBuffer _buffer)
    {
        // Labels are padded to at least 15 characters, or to the longest field name. With names id
        // and timestampOfTrade (16 characters), the pattern is %16s and id is right-aligned behind
        // 14 spaces.
        int maxLabelLength = 15;
        for (Object _field : _fields)
        {
            Field field = (Field) _field;
            maxLabelLength = Math.max(maxLabelLength, field.name().length());
        }
        String pattern = "%" + maxLabelLength + "s";
        StringBuilder buffer = new StringBuilder(128);
        for (int i = 0; i < _fields.size(); i++)
        {
            Field field = (Field) _fields.get(i);
            Object value = readValue(field.type(), _buffer);
            appendField(pattern, i, field.name(), value, buffer);
        }
        // An empty field list gives null.
        return buffer.length() > 0 ? buffer.toString() : null;
    }

    @Override
    protected void verify(AdapterChannel _channel) throws IOException
    {
        ByteBuffer buffer = _channel.read(adapter, length, timeoutMillis);
        // The decoded text is always reported through logError under the check's id, whatever the
        // values are.
        _channel.logError(id, describeRecord(fields, buffer));
    }
}
