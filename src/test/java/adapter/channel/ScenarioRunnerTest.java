/*
 * Starts the Appliance program from stubs once for all tests, as a child JVM on a free loopback
 * port, and drives ScenarioRunner against it with the schema and adapters from src/test/resources.
 * Each test writes its data into a new temporary directory beside a copy of t.schema.xml, runs it,
 * and compares the strings Recorder collected: start, error, pass, fail, warn and event lines. The
 * run helpers form a chain: run(data) supplies the shared port, run(data, raw, port) lays out the
 * files and drops the start line, and run(scenarios, config, raw, port) builds a new runner and
 * Recorder for every call.
 */
package adapter.channel;

import layout.SizeCalculator;
import session.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs scenarios as ScenarioConsole does, against the appliance's stand-in on a free loopback port.
 */
class ScenarioRunnerTest
{
    /**
     * This path is relative, so the tests must run with the project root as the working directory;
     * the stubs path below depends on the same.
     */
    private final static Path RESOURCES = Path.of("src/test/resources");
    /**
     * Values for stream orders. The raw-dump test shows its fields: id 7, sym 'ab', price 1.5, qty
     * as the array [1, 2] between [ and ], and at as the tuple {3, 0.5} between { and }.
     */
    private final static String ORDER = "orders; 7; 'ab'; 1.5; [; 1; 2; ]; {; 3; 0.5; }";
    /**
     * Shared by all tests: one appliance process and one port for the class, set up by
     * startAppliance.
     */
    private static Process appliance;
    private static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void startAppliance() throws IOException
    {
        port = freePort();
        // Runs the source file directly with the current JVM's java launcher; stderr is passed
        // through, so the appliance's messages appear in the test output.
        appliance = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/Appliance.java", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // its first line says that it listens
        new BufferedReader(new InputStreamReader(appliance.getInputStream())).readLine();
    }

    @AfterAll
    static void stopAppliance()
    {
        appliance.destroy();
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port; closing the socket on return frees it for the
        // appliance, or leaves it unused for the unreachable test.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the test schema with this data and returns what the listener was told after onStart.
     */
    private List<String> run(String _data, boolean _raw, int _port) throws IOException
    {
        Files.writeString(dir.resolve("t.data.csv"), _data);
        // The schema is copied so that t.data.csv sits beside t.schema.xml; REPLACE_EXISTING lets
        // one test call run several times.
        File schema = Files.copy(RESOURCES.resolve("t.schema.xml"), dir.resolve("t.schema.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING).toFile();
        List<String> lines = run(schema, RESOURCES.resolve("adapters.xml").toFile(), _raw, _port);
        // Drops the first line, the start entry; at least one line must have come back, since
        // subList(1, 0) throws.
        return lines.subList(1, lines.size());
    }

    private List<String> run(String _data) throws IOException
    {
        return run(_data, false, port);
    }

    private List<String> run(File _scenarios, File _config, boolean _raw, int _port)
    {
        Recorder recorder = new Recorder();
        // A new Session for each run, so configuration handles start again at 1.
        new ScenarioRunner(new Session(), new SizeCalculator(), _raw, 0).runScenarios(0, InetAddress.getLoopbackAddress(), _port, _scenarios, _config, recorder);
        return recorder.lines;
    }

    @Test
    void oneScenarioPassesWhatComesBackAndNamesTheWrongField() throws IOException
    {
        assertEquals(List.of("pass 1", "fail 2: id: expected 8, received 7"),
                run(ORDER + "; =>; " + ORDER + "\n" + ORDER + "; =>; " + ORDER.replace(" 7;", " 8;")));
    }

    @Test
    void directoryTakesTheNearestAdaptersAndSkipsDashFiles() throws IOException
    {
        Path sub = Files.createDirectories(dir.resolve("sub"));
        // The outer adapters.xml has no adapter elements; the expected start line shows that the
        // runner used the one in sub, beside the schema, and -skipped.schema.xml adds no result.
        Files.writeString(dir.resolve("adapters.xml"), "<adapters/>");
        Files.copy(RESOURCES.resolve("adapters.xml"), sub.resolve("adapters.xml"));
        Files.copy(RESOURCES.resolve("t.schema.xml"), sub.resolve("t.schema.xml"));
        Files.copy(RESOURCES.resolve("t.schema.xml"), sub.resolve("-skipped.schema.xml"));
        Files.writeString(sub.resolve("t.data.csv"), "marks; 5; =>; marks; 5");
        // toRealPath resolves links in the temporary path, so the expected text uses the same
        // resolved path as the reported one.
        assertEquals(List.of("start t " + sub.resolve("adapters.xml").toRealPath(), "pass 1"), run(dir.toFile(), null, false, port));
    }

    @Test
    void binaryInputsByPositionWithHiddenFieldAndByNameOrTag() throws IOException
    {
        // named values land at their fields' offsets, after the hidden field as positional ones do
        assertEquals(List.of("pass 1", "pass 2", "pass 3", "pass 4"),
                run("marks; 5; =>; marks; 5\norders; id=7; 44=1.5; =>; orders; id=7; price=1.5\n"
                        + "orders; 44=1.5; id=7; =>; orders; 7; ''; 1.5; [; 0; 0; ]; {; 0; 0; }\nmarks; 5; =>; marks; n=5"));
    }

    @Test
    void fixFastAndTwimeInputsArriveAsSent() throws IOException
    {
        assertEquals(List.of("pass 1", "pass 2", "pass 3", "pass 4"), run("fix; 8=FIX.4.2; 35=0; =>; fix; 8=FIX.4.2; 9=5; 35=0; 10=161\n"
                + "fix; 8=FIX.4.2; 52=<TIME+500>; =>; fix; 9=21\nfast; 0a0b0c; =>; fast; 0a0b0c\ntwime; 0102; =>; twime; 0102"));
    }

    @Test
    void rawDumpWritesOneLinePerField() throws IOException
    {
        // With raw output and an expectation that names only the stream, the line fails and its
        // text is the received record, one right-aligned name per field; sym shows two NUL padding
        // bytes and price four decimals.
        assertEquals(List.of("fail 1: " + String.join("\n",
                "             id: 7", "            sym: ab\0\0", "          price: 1.5000", "            qty: [0]=1, [1]=2", "             at: {x=3, y=0.5}")),
                run(ORDER + "; =>; orders", true, port));
    }

    @Test
    void fixAndTwimeExpectationsNameWhatDiffers() throws IOException
    {
        // FIX differences are listed one tag per line, with a missing tag shown as 'received
        // nothing'; TWIME is compared as one hex message.
        assertEquals(List.of("fail 1: tag 35: expected 0, received D\ntag 55: expected IBM, received nothing", "fail 2: message: expected 0103, received 0102"),
                run("fix; 8=FIX.4.2; 35=D; =>; fix; 35=0; 55=IBM\ntwime; 0102; =>; twime; 0103"));
    }

    @Test
    void bareArrowWarnsWhenDataIsWaiting() throws IOException
    {
        List<String> lines = run("=>\n" + ORDER + "; =>\n@200\n=>");
        assertEquals("pass 1", lines.get(0));
        // contains rather than equals, because only this warning is pinned down among the lines
        // after the first.
        assertTrue(lines.contains("warn 4: unexpected data received from adapter 'out' (streams 'orders', 'marks')"), lines::toString);
    }

    @Test
    void closedAdapterOpensAgainAfterASleep() throws IOException
    {
        assertEquals(List.of("pass 4"), run("@close in\n@open in\n@100\n" + ORDER + "; =>; " + ORDER));
    }

    @Test
    void dataFileErrorsNameTheirLine() throws IOException
    {
        String[][] cases = {
            { ORDER, "syntax error, missing '=>'" },
            { "nope; 1; =>", "input stream 'nope' not found" },
            { "orders; 7; =>", "not enough values for input orders" },
            { "fast; 0a0; =>", "FAST input must have even length to be parsed as a sequence of bytes in hex format" },
            { "@open nope", "cannot find adapter nope" },
            { "@soon", "cannot parse sleep action '@soon'" },
        };
        for (String[] error : cases)
        {
            assertEquals(List.of("error read test data " + dir.toRealPath().resolve("t.data.csv") + " at line 2: " + error[1]),
                    run("# a comment\n" + error[0]));
        }
    }

    @Test
    void schemaErrorsAreCountedAndCompileErrorsStopTheUpload() throws IOException
    {
        File schema = dir.resolve("bad.schema.xml").toFile();
        File config = RESOURCES.resolve("adapters.xml").toFile();
        // Two independent errors, an unknown adapter and an unknown type, are both reported and
        // then counted in one message; subList(1, 2) skips the start line and ignores anything
        // after it.
        Files.writeString(schema.toPath(), "<schema><input name='a' adapter='nope'/><input name='b' adapter='in'><field name='f' type='int99'/></input></schema>");
        assertEquals(List.of("error read schema '" + schema + "': see 2 errors above"), run(schema, config, false, port).subList(1, 2));
        // This schema reads without errors but fails to compile, with output p taking its stream
        // from output o.
        Files.writeString(schema.toPath(), "<schema><input name='a' adapter='in'/><output name='o' stream='a' adapter='out'/>"
                + "<output name='p' stream='o' adapter='out'/></schema>");
        Files.writeString(dir.resolve("bad.data.csv"), "");
        assertEquals(List.of("error compile schema: see error messages above"), run(schema, config, false, port).subList(1, 2));
        // An unclosed root is a fatal XML error; only the start of the message is checked, because
        // the rest comes from the XML parser.
        Files.writeString(schema.toPath(), "<schema>");
        assertTrue(run(schema, config, false, port).get(1).startsWith("error read schema '" + schema + "': "));
    }

    @Test
    void applianceNotListeningIsUnreachable() throws IOException
    {
        // freePort closes its socket before returning, so nothing is listening on this port.
        int closedPort = freePort();
        assertEquals(List.of("error send config: CEP Appliance is unreachable at " + InetAddress.getLoopbackAddress() + ":" + closedPort),
                run(ORDER + "; =>", false, closedPort));
    }

    /**
     * Records what it is told: the start, errors and the results of the data lines.
     */
    private static class Recorder implements ReportListener
    {
        /**
         * Filled in call order; run returns this list itself.
         */
        final List<String> lines = new ArrayList<>();

        public void onStart(String _name, String _schemaFile, String _configFile)
        {
            // Only the name and the config file are kept; the schema file is dropped.
            lines.add("start " + _name + " " + _configFile);
        }

        public void onError(String _what, String _why)
        {
            lines.add("error " + _what + ": " + _why);
        }

        public void logWarningPair(String _key, String _value)
        {
            // Warning pairs are recorded as error lines, so tests see them as 'error key: value'.
            onError(_key, _value);
        }

        public void logError(int _id, String _text)
        {
            // A null text means the data line passed; the id is that line's number in the data
            // file.
            lines.add(_text == null ? "pass " + _id : "fail " + _id + ": " + _text);
        }

        public void logWarning(int _id, String _text)
        {
            lines.add("warn " + _id + ": " + _text);
        }

        public void logEvent(int _id, String _text)
        {
            lines.add("event " + _id + ": " + _text);
        }

        /**
         * The callbacks from here on record nothing, so the expected lists hold only start, error,
         * pass, fail, warn and event lines.
         */
        public void onActionCount(int _count)
        {
        }

        public void onFinish(String _name)
        {
        }

        public void logInfo(String _message)
        {
        }

        public void logDetail(String _category, String _message, String _detail)
        {
        }

        public void logPair(String _key, String _value)
        {
        }

        public void logStatus(int _id)
        {
        }
    }
}
