/*
 * Accepts any directory and files named like "x.schema.xml"; "x.xml" is rejected.
 */
package adapter.channel;

import java.io.File;
import java.io.FileFilter;

/**
 * Directories and schema files.
 */
class SchemaFileFilter implements FileFilter
{
    public boolean accept(File _file)
    {
        return _file.isDirectory() || _file.getName().endsWith(".schema.xml");
    }
}
