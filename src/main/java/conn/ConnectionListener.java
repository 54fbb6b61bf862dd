package conn;

/**
 * Told when a listening connection has accepted its peer.
 */
public interface ConnectionListener
{
    void accepted(Connection _connection);
}
