/*
 * Sends HTTP/1.1 requests over an already open connection to upload or delete a configuration by
 * its handle, then reads until the headers and the whole body have arrived. Only a 200 status
 * counts as success; any other status becomes a ConfigException carrying the status line and the
 * body.
 */
package net;

import conn.Connection;
import util.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP requests on the appliance's configuration port.
 */
public class ConfigUpload
{
    private final static int ANSWER_MILLIS = 10000;
    private final static Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length:\\s*(\\d+)");
    private final Connection connection;

    private ConfigUpload(Connection _connection)
    {
        connection = _connection;
    }

    public static ConfigUpload open(Connection _connection)
    {
        return new ConfigUpload(_connection);
    }

    public void send(Configuration _configuration) throws IOException, ConfigException
    {
        request("POST", _configuration.handle(), _configuration.text());
    }

    /**
     * Sends one request and waits for the whole answer; a status other than 200 is a
     * ConfigException.
     */
    public void request(String _method, int _handle, String _text) throws IOException, ConfigException
    {
        connection.write(ByteBuffer.wrap(Buffers.toBytes(
                _method + " /configuration/" + _handle + " HTTP/1.1\r\nContent-Length: " + _text.length() + "\r\n\r\n" + _text)));
        ByteBuffer answer = Buffers.allocate(4096);
        String text = "";
        int end;
        // Loops until the blank line ending the headers has arrived and the body is complete. For
        // example, headers ending at index 40 with Content-Length 5 need 49 characters. Each read
        // adds to the same 4096-byte buffer, and the whole text is decoded again.
        while ((end = text.indexOf("\r\n\r\n")) < 0 || text.length() < end + 4 + contentLength(text.substring(0, end)))
        {
            // A full buffer with the answer still incomplete is refused instead of being read into
            // again.
            if (!answer.hasRemaining())
                throw new ConfigException("answer too long");
            connection.read(answer, ANSWER_MILLIS);
            text = new String(answer.array(), 0, answer.position(), Sockets.CHARSET);
        }
        String status = text.substring(0, text.indexOf("\r\n"));
        if (!status.matches("HTTP/1\\.[01] 200\\b.*"))
            throw new ConfigException(_method + " configuration " + _handle + ": " + status + " " + text.substring(end + 4));
    }

    private int contentLength(String _headers)
    {
        Matcher matcher = CONTENT_LENGTH.matcher(_headers);
        // Without a Content-Length header the body is taken as empty.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
