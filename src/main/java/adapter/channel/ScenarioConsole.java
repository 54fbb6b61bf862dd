/*
 * Parses the command line, then runs each scenario file through one shared ScenarioRunner with
 * this console as the listener, printing each report as a line. onStart resets the pass and fail
 * counts and onFinish prints them, while the failing flag persists across all scenarios and sets
 * the exit code. logEvent, logWarning and a non-null logError all count as failures, and
 * logWarningPair is handled as onError.
 */
package adapter.channel;

import layout.SizeCalculator;
import session.Session;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The start: runs each scenario against the appliance and prints what it is told, one line per
 * report. Exits 1 when a check failed or anything was reported as an error, 2 on wrong arguments.
 */
public class ScenarioConsole implements ReportListener
{
    private final static String USAGE = "usage: java -jar scenario-runner.jar [-raw] [-sleep MILLIS] [-config FILE] HOST HTTP_PORT SCENARIO...";
    private int passed;
    private int failed;
    /**
     * Set by any failure or error and never cleared, so one failed scenario gives exit status 1
     * even if later ones pass.
     */
    private boolean failing;

    public static void main(String[] _args)
    {
        boolean raw = false;
        int sleepMillis = 0;
        File configFile = null;
        int next = 0;
        InetAddress host;
        int port;
        try
        {
            // Options must come before the positional arguments, and the first argument not
            // starting with '-' ends them. An option missing its value makes ++next run past the
            // array, which is caught below as IndexOutOfBoundsException; a bad number is a
            // NumberFormatException, which is an IllegalArgumentException.
            for (; next < _args.length && _args[next].startsWith("-"); next++)
            {
                switch (_args[next])
                {
                case "-raw":
                    raw = true;
                    break;
                case "-sleep":
                    sleepMillis = Integer.parseInt(_args[++next]);
                    break;
                case "-config":
                    configFile = new File(_args[++next]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + _args[next]);
                }
            }
            // Host, port and at least one scenario must remain: "-raw h 80 a.xml" leaves 3
            // arguments after the option.
            if (_args.length - next < 3)
                throw new IllegalArgumentException("missing arguments");
            host = InetAddress.getByName(_args[next]);
            port = Integer.parseInt(_args[next + 1]);
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException | UnknownHostException e)
        {
            System.err.println(ErrorText.describe(e));
            System.err.println(USAGE);
            System.exit(2);
            // The return keeps host and port definitely assigned under Java's rules, since
            // System.exit is not known to end the method.
            return;
        }
        ScenarioRunner runner = new ScenarioRunner(new Session(), new SizeCalculator(), raw, sleepMillis);
        ScenarioConsole console = new ScenarioConsole();
        // Scenario files start after the port, two past the host, and each runs with the same
        // optional config file.
        for (int i = next + 2; i < _args.length; i++)
        {
            runner.runScenarios(0, host, port, new File(_args[i]), configFile, console);
        }
        System.exit(console.failing ? 1 : 0);
    }

    public void onStart(String _name, String _schemaFile, String _configFile)
    {
        passed = 0;
        failed = 0;
        System.out.println(_name + ": schema " + _schemaFile + ", adapters " + _configFile);
    }

    public void onError(String _what, String _why)
    {
        failing = true;
        System.out.println("error: " + _what + ": " + _why);
    }

    public void onActionCount(int _count)
    {
        System.out.println(_count + " actions");
    }

    public void onFinish(String _name)
    {
        System.out.println(_name + ": " + passed + " passed, " + failed + " failed");
    }

    public void logInfo(String _message)
    {
        System.out.println(_message);
    }

    public void logDetail(String _category, String _message, String _detail)
    {
        System.out.println(_category + ": " + _message + ": " + _detail);
    }

    public void logEvent(int _id, String _text)
    {
        fail(_id, _text);
    }

    public void logPair(String _key, String _value)
    {
        System.out.println(_key + ": " + _value);
    }

    public void logWarning(int _id, String _text)
    {
        fail(_id, _text);
    }

    public void logWarningPair(String _key, String _value)
    {
        onError(_key, _value);
    }

    public void logError(int _id, String _text)
    {
        if (_text == null)
        {
            passed++;
            System.out.println("line " + _id + ": passed");
        }
        else
            fail(_id, _text);
    }

    public void logStatus(int _id)
    {
        System.out.println("line " + _id);
    }

    private void fail(int _id, String _text)
    {
        failed++;
        failing = true;
        // Continuation lines are indented like the first, so the text "a\nb" prints both "a" and
        // "b" after four spaces.
        System.out.println("line " + _id + ": failed\n    " + _text.replace("\n", "\n    "));
    }
}
