package adapter.channel;

import config.AdapterStream;

/**
 * Keys a connection by its adapter stream.
 */
record AdapterKey(AdapterStream stream)
{
}
