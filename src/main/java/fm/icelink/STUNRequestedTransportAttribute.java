/*
 * Encodes the transport protocol a TURN client asks for as one protocol-number byte followed by
 * three zero bytes, and decodes it back.
 */
package fm.icelink;

/**
 * REQUESTED-TRANSPORT (0x0019, RFC 5766 14.7): an IP protocol number, then 3 reserved bytes.
 */
class STUNRequestedTransportAttribute extends STUNAttribute
{
    private int _protocol;

    public STUNRequestedTransportAttribute(int protocol)
    {
        _protocol = protocol;
    }

    /**
     * 17 and 6 are the IP protocol numbers of UDP and TCP.
     */
    public static int getUdpProtocol()
    {
        return 17;
    }

    public static int getTcpProtocol()
    {
        return 6;
    }

    public int getProtocol()
    {
        return _protocol;
    }

    byte[] getValueBytes()
    {
        return new byte[] { (byte)_protocol, 0, 0, 0 };
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        // Masking with 0xFF keeps a byte such as 0x80 at 128 instead of -128. The reserved bytes
        // are never read, and any length other than 4 gives null.
        return (value.length == 4) ? new STUNRequestedTransportAttribute(value[0] & 0xFF) : null;
    }
}
