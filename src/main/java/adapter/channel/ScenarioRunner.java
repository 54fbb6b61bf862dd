/*
 * Turns scenario files into runnable test steps and hands them to a ConfigurationSender over the
 * shared session. runScenarios walks a file or directory tree and calls runScenarioFile for each
 * schema. runScenarioFile parses the schema with its adapter configuration, checks the shared
 * errorLog, then passes the matching ".data.csv" file to parseScenario. parseScenario turns each
 * data line into actions: open, close, sleep, send an input buffer, or expect output. Input and
 * expected messages are encoded by adapter kind: hex bytes for TWIME and FAST, tag=value text for
 * FIX, and a binary layout from the SizeCalculator for the other kinds.
 */
package adapter.channel;

import model.OutputAction;
import model.Project;
import schema.Stream;
import schema.IndexedStream;
import schema.IndexedField;
import schema.InputStream;
import schema.AdapterNotFoundException;
import schema.StreamNotFoundException;
import schema.FieldNotFoundException;

import record.Field;
import structure.FieldGroup;

import config.Adapter;
import config.AdapterStream;
import transport.FixAdapter;

import compiler.SchemaCompiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.Buffers;
import util.ConsoleErrors;

public class ScenarioRunner {
    /**
     * Splits a data line on semicolons and drops the whitespace around them, so "in ; 5 ; => ; out
     * ; 5" gives the tokens in, 5, =>, out and 5.
     */
    private final static Pattern fieldDelimiterPattern = Pattern.compile("\\s*;\\s*");

    private static boolean isArrowMarker(final String field) {
        return field.startsWith("=>");
    }

    /**
     * Character.digit takes upper- or lower-case hex digits and returns -1 for any other
     * character, which is turned into a parse error carrying the line number.
     */
    private static int parseHexDigit(char digit, int lineNumber)
            throws ScenarioParseException {
        final int value = Character.digit(digit, 16);
        if (value < 0) {
            throw new ScenarioParseException("'" + digit + "' is not a hex character", lineNumber);
        }
        return value;
    }

    private static final DateFormat timestampMillisFormat =
        new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
    private static final DateFormat timestampSecondsFormat =
        new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

    static {
        // Both timestamp formats use UTC, so a "<TIME>" value in FIX input does not depend on the
        // machine's local time zone.
        timestampMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestampSecondsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * One parser is created per runner and reused for every schema file; it reports its errors
     * through the errorHandler that parse() receives.
     */
    private final parser.SchemaParser schemaParser = new parser.SchemaParser(new ConsoleErrors());
    private final layout.SizeCalculator sizeCalculator;
    /**
     * Collects the schema errors reported through errorHandler. It is cleared at the start of each
     * runScenarioFile and checked after parsing, so one file's errors never fail the next file.
     */
    private final SchemaCompiler errorLog;
    private final diagnostics.ErrorHandler errorHandler;
    /**
     * When true, expected output for the generic adapter kinds becomes a ValueDumpCheck, and the
     * values after the output name are not parsed.
     */
    private final boolean rawOutput;
    /**
     * A non-zero value puts a SleepAction of this many milliseconds at the head of every
     * scenario's action list.
     */
    private final int initialSleepMillis;
    private final session.Session session;

    public ScenarioRunner(
        final session.Session session,
        final layout.SizeCalculator sizeCalculator,
        final boolean rawOutput,
        int initialSleepMillis)
    {
        this.session = session;
        // The assert is checked only when assertions are enabled; with them off, a null calculator
        // fails later, on first use.
        assert sizeCalculator != null;
        this.sizeCalculator = sizeCalculator;
        this.errorLog = new SchemaCompiler();
        this.errorHandler = new diagnostics.ErrorHandler(errorLog);
        this.rawOutput = rawOutput;
        this.initialSleepMillis = initialSleepMillis;
    }

    /**
     * Adds up the character codes and keeps the sum modulo 256, which is the FIX trailer checksum;
     * for example "AB" gives 65 + 66 = 131.
     */
    private int computeChecksum(final CharSequence message) {
        int sum = 0;
        for (int i = 0; i < message.length(); ++i) {
            sum += message.charAt(i);
        }
        return sum % 256;
    }

    /**
     * Hidden fields take no value on a data line. The count is used to step curField past
     * positional input values and to check that an output line has enough values.
     */
    private int countActiveFields(final List fields) {
        int count = 0;
        for (Field streamField: (List<Field>)fields) {
            if (!streamField.isHidden()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Removes a single pair of matching quotes: 'abc' becomes abc. "x' keeps its quotes because
     * the two ends differ, and a lone quote stays as it is because the length must exceed one. Any
     * other first character falls out of the switch unchanged.
     */
    private String stripQuotes(final String value) {
        if (value.length() > 1) {
            switch (value.charAt(0)) {
            case '\'':
            case '\"':
                if (value.charAt(value.length() - 1) == value.charAt(0)) {
                    return value.substring(1, value.length() - 1);
                }
            }
        }
        return value;
    }

    /**
     * A file of that name inside location takes precedence over defaultFile. This lets a
     * directory's own adapters.xml replace the configuration it inherits.
     */
    private File resolveFile(final File location, final String filename, final File defaultFile) {
        final File result = new File(location, filename);
        return result.exists() ? result : defaultFile;
    }

    /**
     * Finds the output operator whose stream has the given name.
     */
    private OutputAction findOutputOperator(final Project scenario, final String name, final int lineNumber)
        throws ScenarioParseException
    {
        // A linear search over the scenario's streams that returns the first OutputAction whose
        // stream name matches.
        for (Stream stream: scenario.streams()) {
           if (stream instanceof OutputAction) {
               final OutputAction outputOp = (OutputAction)stream;
               if (outputOp.stream().name().equals(name)) {
                   return outputOp;
               }
           }
        }
        throw new ScenarioParseException("cannot find output operator for stream '" + name + "'", lineNumber);
    }

    /**
     * Returns the index of the first '=', so a value may itself contain '='. The error message
     * names the pair by ordinal, so a failing third pair is reported as "3rd".
     */
    private int requireEquals(final String pair, int fieldNumber, int lineNumber)
        throws ScenarioParseException
    {
        final int pos = pair.indexOf('=');
        if (pos == -1)
            throw new ScenarioParseException("invalid " + ordinalSuffix(fieldNumber) + " filed-value pair '" + pair + "'", lineNumber);
        return pos;
    }

    /**
     * Check if field-value pair is encoded as X=y instead of a simple y.
     * By this we make a conclusion that values in the test input are unambiguously bound to fields.
     * @param pair field-value pair
     * @return <code>true<code> if the field name is provided, otherwise <code>false<code>
     */
    private boolean isUnquotedAssignment(final String pair) {
        // Looks back from the first '=' for the nearest quote. If that same quote character
        // appears again after the '=', the '=' is taken to be inside a quoted value. For example,
        // 'a=b' has its '=' at 2, a quote at 0 and another at 4, so the result is false. In
        // name='x' the scan finds no quote before the '=', so the result is true.
        final int pos = pair.indexOf('=');
        if (pos != -1) {
            int quotePos = pos - 1;
            while (quotePos >= 0) {
                final char firstChar = pair.charAt(quotePos);
                if (firstChar == '\'' || firstChar == '\"') {
                    for (int i = pos + 1; i < pair.length(); ++i) {
                        if (pair.charAt(i) == firstChar)
                            return false;
                    }
                    // Only the nearest quote before the '=' is tested; once it is found, the
                    // search stops.
                    break;
                }
                --quotePos;
            }
            return true;
        }
        return false;
    }

    private ScenarioParseException unexpectedTokenError(
        final String unexpectedToken,
        final String expectToken,
        final int column,
        final int lineNumber)
    {
        // The reported column is one-based: a token index of 2 is reported as column 3.
        return new ScenarioParseException(
            "unexpected '" + unexpectedToken +"'"
                + " at column " + (column + 1) + ", must be '" + expectToken + "'", lineNumber);
    }

    /**
     * Consumes exactly one token equal to expectToken and returns the index after it. Running past
     * the end of the tokens, or finding a different token, throws.
     */
    private int expectToken(
        final String expectToken,
        final String[] tokens,
        int next, int lineNumber)
        throws ScenarioParseException
    {
        if (next >= tokens.length) {
            throw new ScenarioParseException(
                "unexpected end of line at column " + next + ", must be '" + expectToken + "'", lineNumber);
        } else if (expectToken.equals(tokens[next])) {
            ++next;
        } else {
            throw unexpectedTokenError(tokens[next], expectToken, next, lineNumber);
        }
        return next;
    }

    /** Parses an action that opens or closes an adapter endpoint. */
    protected ChannelAction parseAction(
        final Project scenario,
        final String text,
        final String prefix,
        final int lineNumber)
        throws ScenarioParseException
    {
        // The text after the prefix has the form "Adapter" or "Adapter:address". It is split at
        // the first ':', and with no ':' the adapter's default stream is used.
        final String adapterNameAndAddress = text.substring(prefix.length()).trim();
        final String adapterName;
        final String address;
        int index = adapterNameAndAddress.indexOf(':');
        if (index == -1) {
            adapterName = adapterNameAndAddress;
            address = null;
        } else {
            adapterName = adapterNameAndAddress.substring(0, index);
            address = adapterNameAndAddress.substring(index + 1);
        }
        try {
            final Adapter adapter = scenario.adapter(adapterName);
            final AdapterStream endpoint;
            if (address == null) {
                endpoint = adapter.defaultStream();
            } else {
                // An address the adapter does not know yields null here. It is reported as a parse
                // error, not passed on to the action.
                endpoint = adapter.stream(address);
                if (endpoint == null) {
                    throw noAddressError(adapter, address, lineNumber);
                }
            }
            // Any prefix other than "close " makes an OpenAction; parseScenario passes only "open
            // " or "close ".
            if (prefix.equals("close ")) {
                return new CloseAction(adapter, endpoint, lineNumber);
            } else {
                return new OpenAction(adapter, endpoint, lineNumber);
            }
        } catch(AdapterNotFoundException ex) {
            throw new ScenarioParseException("cannot find adapter " + adapterName, lineNumber);
        }
    }

    /** Read hex text describing bytes in a message. */
    private ByteBuffer parseHexBytes(
        final String composerName, final String[] tokens, int next, final int lineNumber)
        throws ScenarioParseException
    {
        // Counts the tokens up to the arrow or the end of the line. The hex message must be
        // exactly one token, so "0a;0b" is rejected and "0a0b" is accepted.
        int count = 0;
        for (int i = next; i < tokens.length; ++i) {
            if (isArrowMarker(tokens[i])) {
                break;
            } else {
                ++count;
            }
        }
        if (count != 1) {
            throw new ScenarioParseException(
                composerName + " must be a sequence of bytes in hex format without any delimeters like 0a0b0c090f...", lineNumber);
        }
        final String s = tokens[next];
        if (s.length() %2 != 0) {
            throw new ScenarioParseException(
                composerName + " must have even length to be parsed as a sequence of bytes in hex format", lineNumber);
        }
        // Each pair of hex digits becomes one byte, high digit first; for example "0a" gives 0*16
        // + 10 = 10.
        final ByteBuffer result = Buffers.allocate(s.length()/2);
        for (int i = 0; i < s.length(); i+= 2) {
            result.put((byte)
                ((parseHexDigit(s.charAt(i), lineNumber) << 4) | parseHexDigit(s.charAt(i + 1), lineNumber)));
        }
        // After flip, position is 0 and limit is the number of bytes written, so only the decoded
        // bytes are read.
        result.flip();
        return result;
    }

    /** Read FAST input given as a message in hex format. */
    private ByteBuffer parseFastInput(final InputStream input, final String[] tokens, int next, final int lineNumber)
        throws ScenarioParseException
    {
        return parseHexBytes("FAST input", tokens, next, lineNumber);
    }


    /**
     * @param input input stream
     * @param tokens sequence of field-value pairs
     * @param next index like inputIndex where to start parsing
     * @param lineNumber current line number
     * @return buffer with input message's content
     */
    private ByteBuffer parseNamedFields(
        final Stream input, final String[] tokens, int next, final int lineNumber)
        throws ScenarioParseException
    {
        // The buffer is sized for the whole message, and each value is written at its field's
        // offset.
        final ByteBuffer result = Buffers.allocate(sizeCalculator.messageSize(input, true));
        int fieldNumber = 1;
        // Each value is written at its field's offset, so names may come in any order and omitted
        // fields stay zero.
        FeedLoop: for (int i = next; i < tokens.length; ++i, ++fieldNumber) {
            if (!isArrowMarker(tokens[i])) {
                // The name is everything before the first '=' and the value is everything after
                // it. fieldNumber counts pairs only for error messages.
                final int pos = requireEquals(tokens[i], fieldNumber, lineNumber);
                final String name = tokens[i].substring(0, pos);
                final String value = tokens[i].substring(pos + 1);
                try {
                    // The value is looked up first by field name. On a miss, a numeric name is
                    // matched against the tag numbers of an IndexedStream's fields, so "35=D" can
                    // fill the field numbered 35.
                    final Field streamField = input.field(name);
                    result.position(sizeCalculator.fieldOffset(input, streamField));
                    writeValue(streamField.type(), stripQuotes(value), result, lineNumber);
                } catch (FieldNotFoundException ex) {
                    try {
                        final int fixNumber = Integer.parseInt(name);
                        if (input instanceof IndexedStream) {
                            for (IndexedField f: (List<IndexedField>)input.fields()) {
                                if (f.number() == fixNumber) {
                                    result.position(sizeCalculator.fieldOffset(input, f));
                                    writeValue(f.type(), stripQuotes(value), result, lineNumber);
                                    // Jumping to the next token skips the "no such field" error
                                    // below once a numbered field has been written.
                                    continue FeedLoop;
                                }
                            }
                        }
                    } catch (NumberFormatException e2) {
                        // ignored, assume that FIX is not used
                    }
                    throw new ScenarioParseException("no such field '" + ex.getFieldName() + "'", lineNumber);
                }
            } else {
                break;
            }
        }
        // rewind sets position to 0 but keeps the limit at capacity, so the full message size is
        // returned even when only some fields were given.
        result.rewind();
        return result;
    }

    private int encodeField(
        final ByteBuffer result, final types.DataType type, final String[] tokens, int next, final int lineNumber)
        throws ScenarioParseException
    {
        // The checks reject a line that ends, or reaches the arrow, where a value is still needed.
        if (next >= tokens.length) {
            throw new ScenarioParseException("unexpected end of line at column " + next + ", expected " + type.toString() + " value", lineNumber);
        }
        if (tokens[next].startsWith("=>")) {
            throw new ScenarioParseException("Unexpected '" + tokens[next] + "', expected " + type.toString() + " value", lineNumber);
        }
        // A tuple is written as "{ ; v1 ; v2 ; }" and an array as "[" followed by exactly
        // length() elements and "]". Braces and brackets are separate tokens, and nesting
        // recurses.
        switch (type.kind()) {
        case TUPLE:
            final types.TupleType tupleType = (types.TupleType)type;
            final FieldGroup struct = tupleType.definition();
            next = expectToken("{", tokens, next, lineNumber);
            for (Field streamField: (List<Field>)struct.fields()) {
                next = encodeField(result, streamField.type(), tokens, next, lineNumber);
            }
            next = expectToken("}", tokens, next, lineNumber);
            break;
        case ARRAY:
            final types.ArrayType arrayType = (types.ArrayType)type;
            next = expectToken("[", tokens, next, lineNumber);
            for (int i = 0; i < arrayType.length(); ++i) {
                next = encodeField(result, arrayType.elementType(), tokens, next, lineNumber);
            }
            next = expectToken("]", tokens, next, lineNumber);
            break;
        default:
            // A scalar consumes one token. The returned index is the first unconsumed token; for
            // an array of two ints, "[ ; 1 ; 2 ; ]" moves the index forward by 4.
            writeValue(type, stripQuotes(tokens[next++]), result, lineNumber);

        }
        return next;
    }

    private void writeValue(
        final types.DataType type, final String value, final ByteBuffer result, final int lineNumber)
        throws ScenarioParseException
    {
        // Each value is written at the buffer's current position in the buffer's byte order, and
        // the position moves forward by the type's width.
        switch (type.kind()) {
        case CHARACTER:
            // Only the first character is written, cast to a byte; an empty value throws
            // StringIndexOutOfBoundsException.
            result.put((byte)value.charAt(0));
            break;
        case INT08:
        case UINT08:
            // The unsigned kinds use Java's signed parsers, so values must fit the signed range;
            // for example, UINT08 takes -128 to 127, and "200" throws NumberFormatException.
            result.put(Byte.parseByte(value));
            break;
        case INT16:
        case UINT16:
            result.putShort(Short.parseShort(value));
            break;
        case INT32:
        case UINT32:
            result.putInt(Integer.parseInt(value));
            break;
        case INT64:
        case TIMESTAMP:
        case UINT64:
            // TIMESTAMP is taken as a plain long, not as a date text.
            result.putLong(Long.parseLong(value));
            break;
        case FLOAT32:
            result.putFloat(Float.parseFloat(value));
            break;
        case FLOAT64:
            result.putDouble(Double.parseDouble(value));
            break;
        case MONEY:
            // The decimal is rescaled to MONEY's scale and its unscaled digits are stored as a
            // long, so "1.5" becomes 15 times 10 to the power (scale - 1). setScale without a
            // rounding mode throws ArithmeticException when the value has more fraction digits
            // than the scale.
            result.putLong(
                new BigDecimal(value).setScale(types.DataType.MONEY.scale()).unscaledValue().longValue());
            break;
        case STRING:
            final types.StringType stringType = (types.StringType)type;
            final byte[] stringValue = Buffers.toBytes(value);
            if (stringValue.length <= stringType.length()) {
                result.put(stringValue);
                // Zero bytes pad the string out to sizeCalculator.stringSize of the declared
                // length, which keeps the next field at its offset.
                int adjust = sizeCalculator.stringSize(stringType.length()) - stringValue.length;
                while (adjust-- > 0) {
                    result.put((byte)0);
                }
            } else {
                throw new ScenarioParseException(
                    "length of \"" + value + "\" exceeds maximum value defined: '" + type +"'",
                    lineNumber);
            }
         }
    }

    /** Encode input tokens as binary fields. */
    private ByteBuffer encodePositionalFields(
        final Stream input, final String[] tokens, int next, final int lineNumber)
        throws ScenarioParseException
    {
        final List<Field> streamFields = input.fields();
        final ByteBuffer result = Buffers.allocate(sizeCalculator.messageSize(input, true));
        // idx is the next token to read. Hidden fields are skipped without using a token, and a
        // tuple or array uses several tokens.
        int idx = next;
        field_list: for (int fi = 0; fi < streamFields.size(); ++fi) {
            // When the tokens run out, the fields left over stay zero in the buffer. The loop does
            // not stop at an arrow; encodeField rejects an arrow where a value is due.
            if (idx >= tokens.length) {
                break;
            }
            final Field streamField = streamFields.get(fi);
            if (streamField.isHidden()) {
                continue field_list;
            }
            // Each field is placed at the offset the calculator gives, so padding between fields
            // is left as zeros.
            result.position(sizeCalculator.fieldOffset(input, streamField));
            idx = encodeField(result, streamField.type(), tokens, idx, lineNumber);
        }
        result.rewind();
        return result;
    }

    private ByteBuffer buildFixMessage(final InputStream input, final String[] tokens, int index, final int lineNumber)
        throws ScenarioParseException
    {
        // The message is built in a fixed 2048-byte buffer; a longer message makes put throw
        // BufferOverflowException.
        final ByteBuffer result = Buffers.allocate(2048);
        // The first token after the stream name must be "8=...". Its value goes into the header
        // that is rebuilt below, and it is not part of the body.
        if (!tokens[index].startsWith("8=")) {
            throw new ScenarioParseException("first field must be BeginString(8)", lineNumber);
        }
        final String beginString = tokens[index].substring("8=".length());
        final StringBuilder messageBody = new StringBuilder();
        int fieldNumber = 1;
        for (int i = index + 1; i < tokens.length; ++i, ++fieldNumber) {
            if (!isArrowMarker(tokens[i])) {
                final int pos = requireEquals(tokens[i], fieldNumber, lineNumber);
                final String tag = tokens[i].substring(0, pos);
                String value = tokens[i].substring(pos + 1);
                // "<TIME>" is replaced by the current time formatted in UTC. In "<TIME-30>", the
                // text between "<TIME" and the final character is parsed, and the result, here
                // -30, is added to System.currentTimeMillis() before formatting.
                if (value.startsWith("<TIME")) {
                    int adjSeconds = 0;
                    if (value.charAt("<TIME".length()) != '>') {
                        adjSeconds = Integer.parseInt(value.substring("<TIME".length(), value.length() - 1));
                    }
                    DateFormat dateFormat = null;
                    // The adapter of a FIX input stream is cast to FixAdapter, whose
                    // useMilliseconds setting chooses the format with or without ".SSS".
                    if (((FixAdapter)input.adapter()).useMilliseconds()) {
                        dateFormat = timestampMillisFormat;
                    } else {
                        dateFormat = timestampSecondsFormat;
                    }
                    value = dateFormat.format(System.currentTimeMillis() + adjSeconds);
                }
                // Each field is written as tag=value and ends with the SOH character (code 1).
                messageBody
                    .append(tag).append('=').append(value)
                    .append((char)1);
            } else {
                break;
            }
        }
        // Field 9 holds the character count of the body. For example, a body of "35=A" plus SOH
        // has a length of 5, giving "9=5".
        final StringBuilder message =
            new StringBuilder()
                .append("8=").append(beginString).append((char)1)
                .append("9=").append(messageBody.length()).append((char)1)
                .append(messageBody);
        result.put(Buffers.toBytes(message.toString()));
        result.put(Buffers.toBytes("10="));
        // The checksum is taken over the header and body, not over "10=". It is written as three
        // digits, so a sum of 7 becomes "007", followed by a final SOH.
        result.put(
            Buffers.toBytes(
                String.format("%03d", computeChecksum(message))));
        result.put((byte)1);
        // After flip, the buffer holds exactly the bytes of the message.
        result.flip();
        return result;
    }

    /** Create tag-value mapping to find fields with same names in tag-value buffers. */
    private Map parseTagMap(
        final Stream stream, final String[] tokens, int index, final int lineNumber)
        throws ScenarioParseException
    {
        // Maps each tag, parsed from its decimal digits as an Integer, to its value text; "35=D"
        // maps 35 to "D". It reads every token up to the end of the line, and when a tag appears
        // twice the later value is kept.
        final Map map = new HashMap();
        int fieldNumber = 1;
        for (int i = index; i < tokens.length; ++i, ++fieldNumber) {
            final int pos = requireEquals(tokens[i], fieldNumber, lineNumber);
            int tag = 0;
            for (int j = 0; j < pos; ++j)
                tag = tag * 10 + (tokens[i].charAt(j) - '0');
            final String value = tokens[i].substring(pos + 1);
            map.put(tag, value);
        }
        return map;
    }

    private String ordinalSuffix(int index) {
        // For example, 22 gives "22nd", 112 gives "112th" and 101 gives "101st".
        final StringBuilder result = new StringBuilder(32).append(index);
        // 11th, 12th and 13th take "th" despite their last digit
        switch (index % 100 >= 11 && index % 100 <= 13 ? 0 : index % 10) {
        case 1:
            result.append("st");
            break;
        case 2:
            result.append("nd");
            break;
        case 3:
            result.append("rd");
            break;
        default:
            result.append("th");
            break;
        }
        return result.toString();
    }

    private ScenarioParseException noAddressError(final Adapter adapter, final String address, final int lineNumber)
    {
        return new ScenarioParseException(
            "adapter " + adapter.name() + " has no address " + address, lineNumber);
    }

    private ScenarioParseException inputNotFoundError(final String inputName, final int lineNumber) {
        return streamNotFoundError(inputName, "input", lineNumber);
    }

    private ScenarioParseException streamNotFoundError(
        final String stream, final String streamType, final int lineNumber)
    {
        // A null streamType leaves out the prefix, giving just "stream 'x' not found".
        return new ScenarioParseException(
            (streamType == null ? "" : streamType + " ") +
            "stream '" + stream + "' not found", lineNumber);
    }

    private List parseScenario(final String infilename, Project scenario)
        throws ScenarioParseException, IOException
    {
        // lineNumber counts every line read, comments and blank lines included, so errors point at
        // the real line of the file.
        int lineNumber = 0;
        final BufferedReader in = new BufferedReader(new FileReader(infilename));
        try {
            final List scenarioActions = new ArrayList();
            if (initialSleepMillis != 0) {
                scenarioActions.add(new SleepAction(initialSleepMillis));
            }
            // Lines are read while the reader reports more input. Each line is trimmed before it
            // is checked for "#" or emptiness.
            while (in.ready()) {
                String line = in.readLine();
                line = line.trim();
                ++lineNumber;
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.isEmpty()) {
                    continue;
                }
                // Lines starting with "@" are directives: "@open A:addr", "@close A", or a bare
                // number such as "@500" for a sleep. A lone "@" is ignored.
                if (line.startsWith("@")) {
                    if (line.length() > 1) {
                        final String action = line.substring(1);
                        if (action.startsWith("close ")) {
                            scenarioActions.add(
                                parseAction(scenario, action, "close ", lineNumber));
                        } else if (action.startsWith("open ")) {
                            scenarioActions.add(
                                parseAction(scenario, action, "open ", lineNumber));
                        } else {
                            try {
                                long sleepMillis = Long.parseLong(action);
                                scenarioActions.add(new SleepAction(sleepMillis));
                            } catch (NumberFormatException ex) {
                                throw new ScenarioParseException("cannot parse sleep action '" + line + "'", lineNumber);
                            }
                        }
                    }
                    continue;
                }
                final String[] fields = fieldDelimiterPattern.split(line);
                if (fields.length == 0) {
                    continue;
                }
                AdapterStream inputAddress = null;
                int curField = 0;
                ByteBuffer inputMessage = null;
                InputStream input = null;
                // A line that starts with an arrow, or with an empty token as in ";=>;out", sends
                // nothing and only sets an expectation.
                String streamName = isArrowMarker(fields[curField]) ? "" : fields[curField++];
                if (!streamName.isEmpty() && !isArrowMarker(streamName)) {
                    String inputAddressName = null;
                    // A token such as "in:addr" names an input stream and one of its adapter's
                    // addresses; without the ':', the adapter's default stream is used.
                    int index = streamName.indexOf(":");
                    if (index != -1) {
                        inputAddressName = streamName.substring(index + 1);
                        streamName = streamName.substring(0, index);
                    }
                    try {
                        // A stream that exists but is not an InputStream makes the cast throw
                        // ClassCastException, which is reported as "must be an input stream".
                        input = (InputStream)scenario.stream(streamName);
                    } catch (schema.StreamNotFoundException ex) {
                        throw inputNotFoundError(streamName, lineNumber);
                    } catch (ClassCastException ex) {
                        throw new ScenarioParseException("'" + streamName + "' must be an input stream", lineNumber);
                    }
                    final Adapter adapter = input.adapter();
                    if (inputAddressName == null) {
                        inputAddress = adapter.defaultStream();
                    } else {
                        inputAddress = adapter.stream(inputAddressName);
                        if (inputAddress == null) {
                            throw noAddressError(adapter, inputAddressName, lineNumber);
                        }
                    }
                    // For TWIME, FAST and FIX, curField stays at the first value. The loop below
                    // then moves it forward to the arrow.
                    switch (adapter.kind()) {
                    case TWIME:
                        inputMessage = parseTwimeInput(input, fields, curField, lineNumber);
                        break;
                    case FAST:
                        inputMessage = parseFastInput(input, fields, curField, lineNumber);
                        break;
                    case FIX:
                        inputMessage = buildFixMessage(input, fields, curField, lineNumber);
                        break;
                    default:
                        // The values are positional unless the first one is an unquoted name=value
                        // pair, in which case they are all read by name.
                        if (!isUnquotedAssignment(fields[curField])) {
                            final List fieldsOfStream = input.fields();
                            // The count compared is the number of remaining tokens, arrow and
                            // output tokens included, against all of the stream's fields, hidden
                            // ones included.
                            if (fields.length - curField < fieldsOfStream.size()) {
                                throw new ScenarioParseException("not enough values for input " + streamName, lineNumber);
                            }
                            try {
                                inputMessage = encodePositionalFields(input, fields, curField, lineNumber);
                                // This moves forward by the active field count only; when a tuple
                                // or array has used more tokens, the arrow search below covers the
                                // rest.
                                curField += countActiveFields(fieldsOfStream);
                            } catch(NumberFormatException ex){
                                if(ex.getMessage() != null){
                                    final String msg = ex.getMessage();
                                    // Pulls the quoted input text out of the NumberFormatException
                                    // message for the report, or reports '' when it quotes none, as
                                    // for an empty value. When the message is null, only a stack
                                    // trace is printed and the line gets no send action.
                                    Pattern p = Pattern.compile("\"([^\"]+)\"");
                                    Matcher m = p.matcher(msg);

                                    throw new ScenarioParseException("malformed number '"+(m.find() ? m.group(1) : "")+"'", lineNumber);
                                }
                                ex.printStackTrace();
                            }
                        } else {
                            inputMessage = parseNamedFields(input, fields, curField, lineNumber);
                        }
                        break;
                    case PCIE:
                        // The assertion fails only with assertions enabled; otherwise a PCIE line
                        // sends no message.
                        assert false: "PCIe not supported yet";
                        break;
                    }
                }
                // Send a message
                while(curField < fields.length && !isArrowMarker(fields[curField])) {
                    ++curField;
                }
                // Every data line that is not a directive needs an arrow, even when it only
                // expects output.
                if (curField >= fields.length) {
                    throw new ScenarioParseException("syntax error, missing '=>'", lineNumber);
                }
                // inputMessage is set only when an input stream was named, so input is non-null
                // here.
                if (inputMessage != null) {
                    scenarioActions.add(
                            new SendBufferAction(
                                lineNumber,
                                input.adapter(),
                                inputAddress,
                                inputMessage));
                }
                // Receive a message
                if (isArrowMarker(fields[curField])) {
                    String arrow = fields[curField++];
                    // The default wait is 1000 ms. "=>@250" sets it to 250, and any other
                    // character after "=>" leaves the default.
                    int timeoutMillis = 1000;
                    if (arrow.length() > "=>".length()) {
                        switch(arrow.charAt("=>".length())) {
                        case '@':
                            final String timeout = arrow.substring("=>".length() + 1);
                            timeoutMillis = Integer.parseInt(timeout);
                            break;
                        }
                    }
                    // An arrow followed by an output name sets an expectation for that output; a
                    // bare arrow at the end of the line adds an UnexpectedDataCheck instead.
                    if (curField < fields.length) {
                        String outputName = fields[curField++];
                        final OutputAction outputOp = findOutputOperator(scenario, outputName, lineNumber);
                        final Adapter outputAdapter = outputOp.adapter();
                        switch (outputOp.adapter().kind()) {
                        case FIX:
                            // The expected FIX output is the map of tags given after the output
                            // name; 1024 is passed to the action along with it.
                            final Map pairs = parseTagMap(outputOp.stream(), fields, curField, lineNumber);
                            scenarioActions.add(
                                new ExpectFixAction(
                                    lineNumber,
                                    outputAdapter,
                                    pairs,
                                    1024,
                                    timeoutMillis));
                            break;
                        case TWIME:
                            // Expected TWIME output is a single hex token, decoded the same way as
                            // TWIME input.
                            final ByteBuffer expectedMessage =
                                parseHexBytes("TWIME output", fields, curField, lineNumber);
                            scenarioActions.add(
                                new ExpectTwimeAction(
                                    lineNumber,
                                    outputAdapter,
                                    expectedMessage,
                                    timeoutMillis));
                            break;
                        default:
                            ByteBuffer outputMessage = null;
                            final List fieldsOfStream = outputOp.stream().fields();
                            if (rawOutput) {
                                scenarioActions.add(
                                    new ValueDumpCheck(
                                        lineNumber,
                                        outputAdapter,
                                        sizeCalculator.messageSize(outputOp.stream(), false),
                                        fieldsOfStream,
                                        timeoutMillis));
                            } else {
                                // Expected values are read by name when the first one is an
                                // unquoted assignment, and positionally otherwise. Either way,
                                // they are built into a full-size buffer that is compared against
                                // the stream's fields.
                                if (curField < fields.length && isUnquotedAssignment(fields[curField])) {
                                    outputMessage = parseNamedFields(outputOp.stream(), fields, curField, lineNumber);
                                } else {
                                    final int expectedFieldCount = countActiveFields(fieldsOfStream);
                                    if (fields.length - curField < expectedFieldCount) {
                                        throw new ScenarioParseException("not enough values for output " + outputName, lineNumber);
                                    }
                                    outputMessage = encodePositionalFields(outputOp.stream(), fields, curField, lineNumber);
                                }
                                assert outputMessage != null;
                                scenarioActions.add(
                                    new BufferComparison(
                                        lineNumber,
                                        outputAdapter,
                                        outputMessage,
                                        fieldsOfStream,
                                        timeoutMillis));
                            }
                        }
                    } else {
                        scenarioActions.add(new UnexpectedDataCheck(lineNumber));
                    }
                }
            }
            return scenarioActions;
        } catch (NumberFormatException ex) {
            throw new ScenarioParseException("malformed number: " + ErrorText.describe(ex), lineNumber);
        } finally {
            // The reader is closed on success and on every exception path.
            in.close();
        }
    }

    private ByteBuffer parseTwimeInput(final InputStream input, final String[] tokens, int next, final int lineNumber)
            throws ScenarioParseException
    {
        return parseHexBytes("TWIME input", tokens, next, lineNumber);
    }

    public void runScenarios(
        final int connectionId,
        final InetAddress serverAddress,
        final int serverPort,
        File scenarios,
        final File configFile,
        final ReportListener reportListener)
    {
        // In a directory, an adapters.xml found there becomes the configuration for that directory
        // and its subdirectories. Files whose names start with "-" are skipped.
        if (scenarios.isDirectory()) {
            final File adaptersFile = resolveFile(scenarios, "adapters.xml", configFile);
            for (File file: scenarios.listFiles(new SchemaFileFilter())) {
                if (file.isDirectory()) {
                    runScenarios(
                        connectionId, serverAddress, serverPort, file, adaptersFile, reportListener);
                } else if (!file.getName().startsWith("-")) {
                    runScenarioFile(
                        connectionId, serverAddress, serverPort, file, adaptersFile, reportListener);
                }
            }
        } else {
            // A path given without the suffix has it added, so "orders" becomes
            // "orders.schema.xml".
            if (!scenarios.getName().endsWith(".schema.xml")) {
                scenarios = new File(scenarios.getAbsolutePath() + ".schema.xml");
            }
            runScenarioFile(
                connectionId, serverAddress, serverPort, scenarios, configFile, reportListener);
        }
    }

    private void runScenarioFile(
        final int connectionId,
        final InetAddress serverAddress,
        final int serverPort,
        final File schemaFile,
        final File configFile,
        final ReportListener reportListener)
    {
        // Clearing the shared log first means the error count checked below covers only this
        // schema.
        errorLog.clear();
        final String schemaName = schemaFile.getName();
        final String name =
            schemaName.substring(
                0, schemaName.length() - ".schema.xml".length());
        String schemaFilename = null, dataFilename = null;
        try {
            schemaFilename = schemaFile.getCanonicalPath();
            // With no configuration file, the schema's own path is reported as the configuration.
            String configFilename = configFile != null ? configFile.getCanonicalPath() : schemaFilename;
            reportListener.onStart(name, schemaFilename, configFilename);
        } catch(IOException ex) {
            ex.printStackTrace();
            return;
        }
        Project scenario = null;
        // The finally block reports onFinish after onStart for every later return, whether the
        // file succeeded or failed.
        try {
            try {
                scenario = schemaParser.parse(schemaFile, configFile, errorHandler);
            } catch (Exception x) {
                reportListener.onError(
                    "read schema '" + schemaFile + "'",
                    ErrorText.describe(x));
                return;
            }
            // Errors from the parser arrive through errorHandler into errorLog, not as exceptions.
            // Any such error stops this file after the messages are printed.
            if (errorLog.errorCount() > 0) {
                final String errorCount =
                    errorLog.errorCount() > 1 ? errorLog.errorCount() + " errors" : "error";
                errorLog.printMessages();
                reportListener.onError(
                    "read schema '" + schemaFile + "'",
                    "see " + errorCount +" above");
                return;
            }

            // The data file sits next to the schema: "/t/a.schema.xml" becomes "/t/a.data.csv".
            dataFilename =
                schemaFilename.substring(
                    0, schemaFilename.lastIndexOf(".schema.xml")) + ".data.csv";
            List scenarioActions;
            try {
                scenarioActions = parseScenario(dataFilename, scenario);
            } catch(ScenarioParseException ex) {
                reportListener.onError(
                    "read test data " + dataFilename + " at line " + ex.getLine(), ex.getMessage());
                return;
            } catch(IOException ex) {
                reportListener.onError(
                    "read test data " + dataFilename,
                    ErrorText.describe(ex));
                return;
            }

            // The action count is reported before any action runs.
            reportListener.onActionCount(scenarioActions.size());

            // A new ConfigurationSender is built for each file. It uses the parsed scenario and
            // the shared session to run the action list.
            new ConfigurationSender(
                session, name, scenario, errorHandler, errorLog)
                .sendConfiguration(
                    connectionId,
                    serverAddress,
                    serverPort,
                    scenarioActions,
                    reportListener);
        } finally {
            reportListener.onFinish(name);
        }
    }
}
