/*
 * Creates XOR-MAPPED-ADDRESS attributes using the shared address decoding, which needs the
 * transaction id to undo the XOR.
 */
package fm.icelink;

/**
 * XOR-MAPPED-ADDRESS (0x0020, RFC 5389 15.2): the client's address as the server saw it.
 */
class STUNXorMappedAddressAttribute extends STUNAddressAttribute
{
    public STUNXorMappedAddressAttribute(String ipAddress, int port, byte[] transactionId)
    {
        super(ipAddress, port, transactionId);
    }

    public static STUNAttribute fromValueBytes(byte[] value, byte[] transactionId)
    {
        Object[] ipPort = new Object[2];
        // decode fills slot 0 with the IP string and slot 1 with the boxed port. A false result
        // gives null.
        return decode(value, transactionId, ipPort) ? new STUNXorMappedAddressAttribute((String)ipPort[0], (Integer)ipPort[1], transactionId) : null;
    }
}
