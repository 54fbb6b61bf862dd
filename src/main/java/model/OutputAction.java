package model;

import config.Adapter;
import schema.Stream;

/**
 * An output of the schema: the records of stream, sent by the appliance on adapter. Its fields are
 * those of its stream.
 */
public class OutputAction extends Stream
{
    private final Stream stream;
    private final Adapter adapter;

    public OutputAction(String _name, Stream _stream, Adapter _adapter)
    {
        super(_name, _stream.fields());
        stream = _stream;
        adapter = _adapter;
    }

    public Stream stream()
    {
        return stream;
    }

    public Adapter adapter()
    {
        return adapter;
    }
}
