/*
 * Creates XOR-RELAYED-ADDRESS attributes, handing the transaction id to the shared address
 * decoding that undoes the XOR.
 */
package fm.icelink;

/**
 * XOR-RELAYED-ADDRESS (0x0016, RFC 5766 14.5): the address the TURN server relays from.
 */
class STUNXorRelayedAddressAttribute extends STUNAddressAttribute
{
    public STUNXorRelayedAddressAttribute(String ipAddress, int port, byte[] transactionId)
    {
        super(ipAddress, port, transactionId);
    }

    public static STUNAttribute fromValueBytes(byte[] value, byte[] transactionId)
    {
        Object[] ipPort = new Object[2];
        // decode writes the IP into slot 0 and the port into slot 1. When it returns false, no
        // attribute is built.
        return decode(value, transactionId, ipPort) ? new STUNXorRelayedAddressAttribute((String)ipPort[0], (Integer)ipPort[1], transactionId) : null;
    }
}
