package net;

/**
 * The configuration text of one project, and the handle it is uploaded under.
 */
public record Configuration(String text, int handle)
{
}
