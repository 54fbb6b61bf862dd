package config;

/**
 * INITIATOR: the appliance connects to this program, which listens. ACCEPTOR: the appliance
 * listens, and this program connects.
 */
public enum Role
{
    INITIATOR, ACCEPTOR
}
