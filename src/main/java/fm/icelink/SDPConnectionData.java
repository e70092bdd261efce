/*
 * Holds one connection address and writes it as an SDP "c=" line. The address type is worked out
 * from the address text each time rather than stored.
 */
package fm.icelink;

import fm.StringExtensions;

/**
 * The "c=" line (RFC 4566 section 5.7): "c=IN IP4 address".
 */
public class SDPConnectionData
{
    private String _address;

    public SDPConnectionData(String address)
    {
        update(address);
    }

    /**
     * Parses "IN IP4 address" or "IN IP6 address".
     */
    static SDPConnectionData parse(String value)
    {
        String[] parts = StringExtensions.split(value, new char[] { ' ' });
        // The address type field (parts[1]) is read past and never kept, because toString
        // recomputes it, so "IN IP4 ::1" is written back as "c=IN IP6 ::1".
        if (parts.length != 3 || !parts[0].equals("IN"))
        {
            throw new IllegalArgumentException("Connection data must be 'IN <addrtype> <address>'.");
        }
        return new SDPConnectionData(parts[2]);
    }

    /**
     * IP6 for an address with a colon, IP4 otherwise.
     */
    static String getAddressType(String address)
    {
        return (address.indexOf(':') >= 0) ? "IP6" : "IP4";
    }

    public void update(String address)
    {
        _address = address;
    }

    @Override
    public String toString()
    {
        return StringExtensions.format("c=IN {0} {1}", getAddressType(_address), _address);
    }
}
