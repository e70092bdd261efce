/*
 * Two values; IPv4 is declared first, so its ordinal is 0.
 */
package fm.icelink;

/**
 * The IP version of an address.
 */
public enum AddressType
{
    IPv4, IPv6
}
