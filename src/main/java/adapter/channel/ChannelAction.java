package adapter.channel;

/**
 * One step of a scenario, run against the adapters of the appliance. Failures are reported to the
 * channel, not thrown.
 */
public abstract class ChannelAction
{
    abstract void sendTo(AdapterChannel _channel);
}
