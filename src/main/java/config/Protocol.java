/*
 * The transport of a stream, written into the configuration's stream lines.
 */
package config;

public enum Protocol
{
    TCP, UDP
}
