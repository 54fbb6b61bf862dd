package layout;

import record.Field;
import structure.FieldGroup;
import types.ArrayType;
import types.DataType;
import types.StringType;
import types.TupleType;

import java.util.List;

/**
 * Sizes of binary messages: fields are packed without padding in schema order.
 */
public class SizeCalculator
{
    /**
     * Bytes of one message of the stream, hidden fields included when _withHidden is set.
     */
    public int messageSize(FieldGroup _stream, boolean _withHidden)
    {
        int size = 0;
        for (Field field : (List<Field>) _stream.fields())
        {
            if (_withHidden || !field.isHidden())
                size += typeSize(field.type(), _withHidden);
        }
        return size;
    }

    /**
     * Where the field starts in a message of the stream, hidden fields included.
     */
    public int fieldOffset(FieldGroup _stream, Field _field)
    {
        int offset = 0;
        for (Field field : (List<Field>) _stream.fields())
        {
            if (field == _field)
                break;
            offset += typeSize(field.type(), true);
        }
        return offset;
    }

    public int stringSize(int _length)
    {
        return _length;
    }

    private int typeSize(DataType _type, boolean _withHidden)
    {
        switch (_type.kind())
        {
        case CHARACTER:
        case INT08:
        case UINT08:
            return 1;
        case INT16:
        case UINT16:
            return 2;
        case INT32:
        case UINT32:
        case FLOAT32:
            return 4;
        case STRING:
            return stringSize(((StringType) _type).length());
        case ARRAY:
            ArrayType array = (ArrayType) _type;
            return array.length() * typeSize(array.elementType(), _withHidden);
        case TUPLE:
            return messageSize(((TupleType) _type).definition(), _withHidden);
        default:
            // INT64, UINT64, FLOAT64, MONEY and TIMESTAMP
            return 8;
        }
    }
}
