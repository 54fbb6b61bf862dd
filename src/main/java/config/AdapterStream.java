package config;

import java.net.InetAddress;

/**
 * One stream of an adapter; sourceAddress is null when none is set.
 */
public record AdapterStream(String name, InetAddress address, int port, SourceAddress sourceAddress)
{
    public boolean isAnyAddress()
    {
        return address.isAnyLocalAddress();
    }

    public String toString()
    {
        return name;
    }
}
