/*
 * Creates XOR-PEER-ADDRESS attributes, passing the transaction id to the shared address decoding
 * that reverses the XOR.
 */
package fm.icelink;

/**
 * XOR-PEER-ADDRESS (0x0012, RFC 5766 14.3): a peer's address as the TURN server sees it.
 */
class STUNXorPeerAddressAttribute extends STUNAddressAttribute
{
    public STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId)
    {
        super(ipAddress, port, transactionId);
    }

    public static STUNAttribute fromValueBytes(byte[] value, byte[] transactionId)
    {
        Object[] ipPort = new Object[2];
        // The two-slot array receives the IP string and the boxed port from decode. A failed
        // decode gives null.
        return decode(value, transactionId, ipPort) ? new STUNXorPeerAddressAttribute((String)ipPort[0], (Integer)ipPort[1], transactionId) : null;
    }
}
