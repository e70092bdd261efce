/*
 * Pairs an IP string with a port. Equality and hashing go through the "ip:port" text, so addresses
 * work as map keys. Static helpers parse numeric addresses and classify them as wildcard or
 * private without any name lookup.
 */
package fm.icelink;

import java.net.InetAddress;

/**
 * An IP address and port. The text form "ip:port" serves as a map key, so equal addresses give
 * equal strings.
 */
public class TransportAddress
{
    private String _ipAddress;
    private int _port;

    public TransportAddress(String ipAddress, int port)
    {
        _ipAddress = ipAddress;
        _port = port;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    @Override
    public String toString()
    {
        return _ipAddress + ":" + _port;
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof TransportAddress) && toString().equals(((TransportAddress)obj).toString());
    }

    @Override
    public int hashCode()
    {
        // Derived from the same text as equals, so equal addresses always hash alike.
        return toString().hashCode();
    }

    /**
     * Parses a numeric IPv4 or IPv6 address; host names give null, so no lookup is made.
     */
    static InetAddress parse(String ipAddress)
    {
        // The first pattern accepts four dotted groups of one to three digits. The second accepts
        // hex digits and colons with an optional %scope suffix. Text such as "example.com" is
        // therefore rejected before InetAddress is called.
        if (ipAddress == null || !(ipAddress.matches("\\d{1,3}(\\.\\d{1,3}){3}") || ipAddress.matches("[0-9a-fA-F]*:[0-9a-fA-F:.]*(%\\w+)?")))
        {
            return null;
        }
        try
        {
            return InetAddress.getByName(ipAddress);
        }
        catch (Exception ex)
        {
            // Text that the patterns admit but InetAddress rejects also ends up as null.
            return null;
        }
    }

    public static boolean isIPAddress(String ipAddress)
    {
        return parse(ipAddress) != null;
    }

    /**
     * True for 0.0.0.0 and ::, the wildcard addresses.
     */
    public static boolean isAny(String ipAddress)
    {
        InetAddress address = parse(ipAddress);
        return address != null && address.isAnyLocalAddress();
    }

    /**
     * True for addresses that are not reachable from the public Internet: RFC 1918, loopback,
     * link-local and IPv6 unique-local (fc00::/7) addresses.
     */
    public static boolean isPrivate(String ipAddress)
    {
        InetAddress address = parse(ipAddress);
        // The last test masks the first byte with 0xFE: fd12::1 starts with 0xFD, which masks to
        // 0xFC, so it counts as private. Four-byte IPv4 addresses skip this test.
        return address != null && (address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
            || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xFE) == 0xFC));
    }
}
