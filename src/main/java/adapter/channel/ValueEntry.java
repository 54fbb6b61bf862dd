/*
 * One named value of a tuple, as held in ValueMap's entries.
 */
package adapter.channel;

class ValueEntry
{
    final String name;
    final Object value;

    ValueEntry(String _name, Object _value)
    {
        name = _name;
        value = _value;
    }
}
