package config;

/**
 * The message format of an adapter.
 */
public enum AdapterKind
{
    BINARY, FIX, FAST, TWIME, PCIE, CFG
}
