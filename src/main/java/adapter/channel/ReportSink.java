package adapter.channel;

/**
 * Where checks and actions report. Results are keyed by the data line id; logError with a null
 * text means the check on that line passed.
 */
public interface ReportSink
{
    void logInfo(String _message);
    void logDetail(String _category, String _message, String _detail);
    void logEvent(int _id, String _text);
    void logPair(String _key, String _value);
    void logWarning(int _id, String _text);
    void logWarningPair(String _key, String _value);
    void logError(int _id, String _text);
    void logStatus(int _id);
}
