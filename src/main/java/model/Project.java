/*
 * Holds a parsed schema's adapters and streams and looks them up, either by name, where a missing
 * name throws a not-found exception, or by class to collect all streams of one kind in file order.
 */
package model;

import config.Adapter;
import schema.AdapterNotFoundException;
import schema.Stream;
import schema.StreamNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed schema: its adapters, and its inputs and outputs in file order.
 */
public record Project(List<Adapter> adapters, List<Stream> streams)
{
    /**
     * Filters by runtime type, so findAll(OutputAction.class) returns only the outputs, in their
     * file order.
     */
    public <T> List<T> findAll(Class<T> _type)
    {
        List<T> found = new ArrayList<>();
        for (Stream stream : streams)
        {
            if (_type.isInstance(stream))
                found.add(_type.cast(stream));
        }
        return found;
    }

    /**
     * Returns the first adapter with a matching name; no match throws.
     */
    public Adapter adapter(String _name)
    {
        for (Adapter adapter : adapters)
        {
            if (adapter.name().equals(_name))
                return adapter;
        }
        throw new AdapterNotFoundException(_name);
    }

    public Stream stream(String _name)
    {
        for (Stream stream : streams)
        {
            if (stream.name().equals(_name))
                return stream;
        }
        throw new StreamNotFoundException(_name);
    }
}
