/*
 * fromValueBytes has STUNAddressAttribute.decode fill a two-slot array with the address string and
 * port, and builds the attribute from them only when decode reports success, otherwise returning
 * null.
 */
package fm.icelink;

/**
 * MAPPED-ADDRESS (0x0001, RFC 5389 15.1): the client's address as the server saw it, in the clear.
 */
class STUNMappedAddressAttribute extends STUNAddressAttribute
{
    public STUNMappedAddressAttribute(String ipAddress, int port)
    {
        super(ipAddress, port, null);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        Object[] ipPort = new Object[2];
        return decode(value, null, ipPort) ? new STUNMappedAddressAttribute((String)ipPort[0], (Integer)ipPort[1]) : null;
    }
}
