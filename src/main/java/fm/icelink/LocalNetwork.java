/*
 * Lists local interface addresses, either as text or as ICE local addresses. Every public call
 * re-reads the interfaces through getInterfaceAddresses, which keeps only interfaces that are up
 * and not loopback. Each call then filters by address family and strips any IPv6 scope suffix
 * through getText. Nothing is cached, so results follow interface changes between calls.
 */
package fm.icelink;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The addresses of this machine's network interfaces that are up and not loopback.
 */
class LocalNetwork
{
    /**
     * Null when the text is not a numeric IP address.
     */
    public static AddressType getAddressType(String ipAddress)
    {
        InetAddress address = TransportAddress.parse(ipAddress);
        // The family follows the Java class of the parsed address, so anything that is not an
        // Inet6Address counts as IPv4.
        return address == null ? null : (address instanceof Inet6Address ? AddressType.IPv6 : AddressType.IPv4);
    }

    /**
     * The IPv6 flag comes first: the server starts on getIPAddresses(false, true), its IPv4
     * addresses.
     */
    public static String[] getIPAddresses(boolean ipv6, boolean ipv4)
    {
        ArrayList<String> result = new ArrayList<String>();
        for (InterfaceAddress address : getInterfaceAddresses())
        {
            boolean isIPv6 = address.getAddress() instanceof Inet6Address;
            // Each address is kept when its family's flag is true, so (true, true) returns every
            // address and (false, false) an empty array.
            if (isIPv6 ? ipv6 : ipv4)
            {
                result.add(getText(address.getAddress()));
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * The mask is built from the prefix length. Java does not tell the adapter speed, so every
     * adapter counts as 1 Gbit/s.
     */
    public static ICELocalAddress[] getLocalAddresses(AddressType addressType)
    {
        ArrayList<ICELocalAddress> result = new ArrayList<ICELocalAddress>();
        for (InterfaceAddress address : getInterfaceAddresses())
        {
            byte[] bytes = address.getAddress().getAddress();
            // The family is tested by byte count: 16 bytes is IPv6 and 4 is IPv4. Any addressType
            // other than IPv6, null included, therefore selects IPv4.
            if ((bytes.length == 16) == (addressType == AddressType.IPv6))
            {
                byte[] mask = new byte[bytes.length];
                for (int i = 0; i < address.getNetworkPrefixLength() && i < mask.length * 8; i++)
                {
                    mask[i / 8] |= (byte)(0x80 >> (i % 8));
                }
                try
                {
                    result.add(new ICELocalAddress(getText(address.getAddress()), InetAddress.getByAddress(mask).getHostAddress(), 1000000000L));
                }
                catch (Exception ex)
                {
                    // A mask of 4 or 16 bytes is always accepted.
                }
            }
        }
        return result.toArray(new ICELocalAddress[0]);
    }

    private static ArrayList<InterfaceAddress> getInterfaceAddresses()
    {
        ArrayList<InterfaceAddress> result = new ArrayList<InterfaceAddress>();
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    result.addAll(networkInterface.getInterfaceAddresses());
                }
            }
        }
        catch (Exception ex)
        {
            // On failure the error is logged and the addresses gathered so far are returned,
            // possibly none, instead of throwing.
            fm.Log.error("Could not read the local network interfaces.", ex);
        }
        return result;
    }

    /**
     * The address without an IPv6 scope suffix such as %eth0.
     */
    private static String getText(InetAddress address)
    {
        String text = address.getHostAddress();
        int scope = text.indexOf('%');
        return scope < 0 ? text : text.substring(0, scope);
    }
}
