package adapter.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoded values of a tuple, in field order.
 */
class ValueMap
{
    final List<ValueEntry> entries = new ArrayList<>();

    void put(String _name, Object _value)
    {
        entries.add(new ValueEntry(_name, _value));
    }
}
