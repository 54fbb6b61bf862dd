/*
 * Wraps one address; an AdapterStream holds it, or null when none is set.
 */
package config;

import java.net.InetAddress;

public record SourceAddress(InetAddress address)
{
}
