package config;

/**
 * How the appliance meets an adapter: its role, and the third party it stands for.
 */
public record AdapterDefinition(Role role, ThirdParty thirdParty)
{
}
