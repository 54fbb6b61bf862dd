package session;

/**
 * Numbers the configurations uploaded during one run.
 */
public class Session
{
    private int lastHandle;

    public int nextHandle()
    {
        return ++lastHandle;
    }
}
