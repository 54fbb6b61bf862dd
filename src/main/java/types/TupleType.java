package types;

import structure.FieldGroup;

/**
 * A group of named fields that is written as one value.
 */
public class TupleType extends DataType
{
    private final FieldGroup definition;

    public TupleType(FieldGroup _definition)
    {
        super(Kind.TUPLE);
        definition = _definition;
    }

    public FieldGroup definition()
    {
        return definition;
    }
}
