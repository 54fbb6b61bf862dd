/*
 * Names the third party that an adapter definition stands for.
 */
package config;

public record ThirdParty(String name)
{
}
