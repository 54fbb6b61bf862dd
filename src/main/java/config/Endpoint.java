/*
 * Holds the transport protocol of one adapter stream.
 */
package config;

public record Endpoint(Protocol protocol)
{
}
