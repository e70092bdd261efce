/*
 * Describes one local interface by its address text, its mask text and its adapter speed. It tests
 * whether another address shares its subnet by masking both addresses with the mask, byte by byte.
 */
package fm.icelink;

import java.net.InetAddress;

/**
 * A local interface address with its subnet mask and adapter speed (bits per second).
 */
class ICELocalAddress
{
    private String _ipAddress;
    private String _mask;
    private long _adapterSpeed;

    public ICELocalAddress(String ipAddress, String mask, long adapterSpeed)
    {
        _ipAddress = ipAddress;
        _mask = mask;
        _adapterSpeed = adapterSpeed;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public String getMask()
    {
        return _mask;
    }

    public long getAdapterSpeed()
    {
        return _adapterSpeed;
    }

    /**
     * True when the other address lies in this address's subnet.
     */
    public boolean isLocalAddress(String ipAddress)
    {
        // All three strings go through TransportAddress.parse, and a null from any of them makes
        // the answer false.
        InetAddress local = TransportAddress.parse(_ipAddress);
        InetAddress other = TransportAddress.parse(ipAddress);
        InetAddress mask = TransportAddress.parse(_mask);
        if (local == null || other == null || mask == null)
        {
            return false;
        }
        byte[] a = local.getAddress();
        byte[] b = other.getAddress();
        byte[] m = mask.getAddress();
        // An IPv4 address compared with an IPv6 one, or with a mask of the other family, has a
        // different byte count and never counts as local.
        if (a.length != b.length || a.length != m.length)
        {
            return false;
        }
        for (int i = 0; i < a.length; i++)
        {
            if ((a[i] & m[i]) != (b[i] & m[i]))
            {
                return false;
            }
        }
        return true;
    }
}
