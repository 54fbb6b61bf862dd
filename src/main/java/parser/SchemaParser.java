/*
 * Builds a Project from XML: adapters come first, from the root of the config file or, when none
 * is given, from the schema's root. The schema root's input and output children then become
 * streams in document order. Inputs go through parseInput, parseFields and parseType, which
 * recurse for tuple fields. Outputs become OutputActions bound to a stream and an adapter that the
 * Project looks up by name. Every file goes through read, so the ConsoleErrors given to the
 * constructor sees all XML warnings and errors. Only ModelExceptions from inputs and outputs are
 * caught, and anything thrown while reading adapters ends the whole parse.
 */
package parser;

import config.Adapter;
import config.AdapterDefinition;
import config.AdapterKind;
import config.AdapterStream;
import config.Endpoint;
import config.Protocol;
import config.Role;
import config.SourceAddress;
import config.ThirdParty;
import diagnostics.ErrorHandler;
import model.ModelException;
import model.OutputAction;
import model.Project;
import record.Field;
import schema.IndexedField;
import schema.IndexedStream;
import schema.InputStream;
import structure.FieldGroup;
import transport.FixAdapter;
import types.ArrayType;
import types.DataType;
import types.StringType;
import types.TupleType;
import util.ConsoleErrors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a schema and its adapters, from the config file or, when there is none, from the schema
 * itself. Inputs, outputs and fields that name an unknown adapter, stream or type are reported
 * through the ErrorHandler and left out.
 */
public class SchemaParser
{
    private final ConsoleErrors consoleErrors;

    public SchemaParser(ConsoleErrors _consoleErrors)
    {
        consoleErrors = _consoleErrors;
    }

    public Project parse(File _schema, File _config, ErrorHandler _errors) throws IOException, SAXException, ParserConfigurationException
    {
        Element schema = read(_schema);
        Project project = new Project(new ArrayList<>(), new ArrayList<>());
        // With no config file, adapter elements are taken from the schema root; the loop below
        // passes them over because their tag is neither input nor output.
        for (Element element : children(_config == null ? schema : read(_config), "adapter"))
        {
            project.adapters().add(parseAdapter(element));
        }
        for (Element element : children(schema, null))
        {
            // getAttribute gives an empty string, not null, for a missing attribute, so an unnamed
            // element is reported as ''.
            String name = element.getAttribute("name");
            try
            {
                if (element.getTagName().equals("input"))
                    project.streams().add(parseInput(name, element, project.adapter(element.getAttribute("adapter")), _errors));
                else if (element.getTagName().equals("output"))
                    project.streams().add(new OutputAction(name, project.stream(element.getAttribute("stream")), project.adapter(element.getAttribute("adapter"))));
            }
            catch (ModelException e)
            {
                // The element is left out and parsing goes on with the next one; other exceptions,
                // such as a NumberFormatException from a count or tag, are not caught here and end
                // the parse.
                _errors.error(element.getTagName() + " '" + name + "': " + e.getMessage());
            }
        }
        return project;
    }

    private Element read(File _file) throws IOException, SAXException, ParserConfigurationException
    {
        // A new factory is used for each file with default settings, so the builder is neither
        // namespace-aware nor validating.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // ConsoleErrors prints warnings and recoverable errors and lets parsing go on; a fatal
        // error, such as an unclosed root, is thrown out of parse as SAXParseException.
        builder.setErrorHandler(consoleErrors);
        return builder.parse(_file).getDocumentElement();
    }

    private Adapter parseAdapter(Element _element) throws IOException
    {
        String name = required(_element, "name");
        // The role is matched in upper case, so 'acceptor' and 'ACCEPTOR' are the same; an unknown
        // role throws IllegalArgumentException.
        Role role = Role.valueOf(required(_element, "role").toUpperCase());
        // LinkedHashMap keeps the stream elements in document order, which decides the default
        // thirdParty below.
        Map<AdapterStream, Endpoint> endpoints = new LinkedHashMap<>();
        for (Element element : children(_element, "stream"))
        {
            InetAddress address = InetAddress.getByName(element.hasAttribute("address") ? element.getAttribute("address") : "0.0.0.0");
            SourceAddress source = element.hasAttribute("source") ? new SourceAddress(InetAddress.getByName(element.getAttribute("source"))) : null;
            endpoints.put(new AdapterStream(required(element, "name"), address, Integer.parseInt(required(element, "port")), source),
                    new Endpoint(Protocol.valueOf(required(element, "protocol").toUpperCase())));
        }
        if (endpoints.isEmpty())
            throw new ModelException("adapter '" + name + "' has no stream");
        String thirdParty = _element.hasAttribute("thirdParty") ? _element.getAttribute("thirdParty")
                : endpoints.keySet().iterator().next().address().getHostAddress();
        AdapterDefinition definition = new AdapterDefinition(role, new ThirdParty(thirdParty));
        // parseBoolean is true only for 'true' in any case, and a missing attribute reads as an
        // empty string, so disabled and milliseconds default to false.
        boolean disabled = Boolean.parseBoolean(_element.getAttribute("disabled"));
        AdapterKind kind = _element.hasAttribute("kind") ? AdapterKind.valueOf(_element.getAttribute("kind").toUpperCase()) : AdapterKind.BINARY;
        if (kind == AdapterKind.FIX)
            return new FixAdapter(name, definition, endpoints, disabled, Boolean.parseBoolean(_element.getAttribute("milliseconds")));
        return new Adapter(name, kind, definition, endpoints, disabled);
    }

    /**
     * An input with a tagged field is an IndexedStream.
     */
    private InputStream parseInput(String _name, Element _element, Adapter _adapter, ErrorHandler _errors)
    {
        // Only direct field children are checked, so a tag inside a tuple does not make the input
        // indexed, while a single tagged field makes every field an IndexedField.
        boolean indexed = false;
        for (Element field : children(_element, "field"))
        {
            indexed |= field.hasAttribute("tag");
        }
        List<Field> fields = parseFields(_element, indexed, _errors);
        return indexed ? new IndexedStream(_name, fields, _adapter) : new InputStream(_name, fields, _adapter);
    }

    private List<Field> parseFields(Element _parent, boolean _indexed, ErrorHandler _errors)
    {
        List<Field> fields = new ArrayList<>();
        for (Element element : children(_parent, "field"))
        {
            String name = element.getAttribute("name");
            DataType type = parseType(element, _errors);
            // Only this field is dropped; the input is still built from the remaining fields.
            if (type == null)
            {
                _errors.error("field '" + name + "': unknown type '" + element.getAttribute("type") + "'");
                continue;
            }
            // count wraps whatever type was found, a tuple included: count='3' with type='int32'
            // gives int32[3].
            if (element.hasAttribute("count"))
                type = new ArrayType(Integer.parseInt(element.getAttribute("count")), type);
            boolean hidden = Boolean.parseBoolean(element.getAttribute("hidden"));
            if (_indexed)
                fields.add(new IndexedField(name, type, hidden, element.hasAttribute("tag") ? Integer.parseInt(element.getAttribute("tag")) : 0));
            else
                fields.add(new Field(name, type, hidden));
        }
        return fields;
    }

    /**
     * A field with fields inside is a tuple; other type names are the kinds in lower case. Returns
     * null for an unknown name.
     */
    private DataType parseType(Element _element, ErrorHandler _errors)
    {
        // Nested fields take precedence over any type attribute, which is then ignored, and they
        // are parsed as a plain, non-indexed group.
        if (!children(_element, "field").isEmpty())
            return new TupleType(new FieldGroup(parseFields(_element, false, _errors)));
        String name = _element.getAttribute("type");
        if (name.equals("string"))
            return new StringType(Integer.parseInt(required(_element, "length")));
        try
        {
            // Matching is case-insensitive, so 'int32' and 'INT32' both give INT32; array and
            // tuple are refused because they are built only from count and nested fields.
            DataType.Kind kind = DataType.Kind.valueOf(name.toUpperCase());
            return kind == DataType.Kind.ARRAY || kind == DataType.Kind.TUPLE ? null : new DataType(kind);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private static String required(Element _element, String _attribute)
    {
        if (!_element.hasAttribute(_attribute))
            throw new ModelException(_element.getTagName() + ": missing attribute '" + _attribute + "'");
        return _element.getAttribute(_attribute);
    }

    /**
     * The child elements with the given tag, or all of them for a null tag.
     */
    private static List<Element> children(Element _parent, String _tag)
    {
        List<Element> children = new ArrayList<>();
        // Walks direct children only, skipping text, comment and other non-element nodes.
        for (Node node = _parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && (_tag == null || ((Element) node).getTagName().equals(_tag)))
                children.add((Element) node);
        }
        return children;
    }
}
