package adapter.channel;

/**
 * Told of each scenario from start to finish, besides the results of its actions.
 */
public interface ReportListener extends ReportSink
{
    void onStart(String _name, String _schemaFile, String _configFile);
    void onError(String _what, String _why);
    void onActionCount(int _count);
    void onFinish(String _name);
}
