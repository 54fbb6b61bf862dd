/*
 * Pauses the running thread for the given milliseconds; an interrupt ends the pause early and sets
 * the thread's interrupt flag again.
 */
package adapter.channel;

/**
 * Pauses the scenario.
 */
public class SleepAction extends ChannelAction
{
    private final long millis;

    public SleepAction(long _millis)
    {
        millis = _millis;
    }

    void sendTo(AdapterChannel _channel)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
