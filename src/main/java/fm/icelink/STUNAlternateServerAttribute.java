/*
 * Holds an address and port; fromValueBytes has STUNAddressAttribute.decode fill a two-slot array
 * with the address string and port, and builds the attribute from them only when decode reports
 * success, otherwise returning null.
 */
package fm.icelink;

/**
 * ALTERNATE-SERVER (0x8023, RFC 5389 15.11): the server a 300 Try Alternate error points to.
 */
class STUNAlternateServerAttribute extends STUNAddressAttribute
{
    public STUNAlternateServerAttribute(String ipAddress, int port)
    {
        super(ipAddress, port, null);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        Object[] ipPort = new Object[2];
        return decode(value, null, ipPort) ? new STUNAlternateServerAttribute((String)ipPort[0], (Integer)ipPort[1]) : null;
    }
}
