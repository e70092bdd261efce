/*
 * Encodes and decodes the address-and-port value shared by STUN address attributes. getValueBytes
 * turns the stored address text and port into the wire layout, and the static decode reverses it
 * into a caller's two-slot array. Both apply the same two XOR steps, in the same order, when a
 * transaction id is given, and skip them when it is null.
 */
package fm.icelink;

import fm.BitAssistant;

import java.net.InetAddress;

/**
 * The address value shared by the (XOR-)address attributes (RFC 5389 15.1, 15.2): a zero byte,
 * the family (1 IPv4, 2 IPv6), the port and the address. With a transaction id the port and the
 * address are XORed with the magic cookie (and, for IPv6, the transaction id).
 */
abstract class STUNAddressAttribute extends STUNAttribute
{
    private String _ipAddress;
    private int _port;
    private byte[] _transactionId;

    protected STUNAddressAttribute(String ipAddress, int port, byte[] transactionId)
    {
        _ipAddress = ipAddress;
        _port = port;
        _transactionId = transactionId;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    public void setIPAddress(String value)
    {
        _ipAddress = value;
    }

    public int getPort()
    {
        return _port;
    }

    byte[] getValueBytes()
    {
        InetAddress address = TransportAddress.parse(_ipAddress);
        // An address that does not parse falls back to blank IPv4 bytes. The copy keeps the
        // in-place XOR below from changing the array that getBlankIPv4AddressBytes returns.
        byte[] ipBytes = (address == null) ? getBlankIPv4AddressBytes().clone() : address.getAddress();
        // The port becomes two bytes in network order.
        byte[] portBytes = BitAssistant.getShortBytesFromIntegerNetwork(_port);
        if (_transactionId != null)
        {
            xorIPAddress(ipBytes, _transactionId);
            xorPort(portBytes, ipBytes);
        }
        // Byte 0 stays zero from array creation, and the value is 8 bytes for IPv4 or 20 for IPv6.
        byte[] value = new byte[4 + ipBytes.length];
        // The family is 1 for a 4-byte address and 2 for any other length.
        value[1] = (byte)(ipBytes.length == 4 ? 1 : 2);
        BitAssistant.copy(portBytes, 0, value, 2, 2);
        BitAssistant.copy(ipBytes, 0, value, 4, ipBytes.length);
        return value;
    }

    /**
     * Reads the value into ipPort[0] (address text) and ipPort[1] (port); false when it is not
     * a valid address value.
     */
    static boolean decode(byte[] value, byte[] transactionId, Object[] ipPort)
    {
        // Because && binds tighter than ||, a length other than 8 or 20 returns false before
        // value[1] is read. An 8-byte value must carry family 1, and a 20-byte value family 2.
        if (value.length != 8 && value.length != 20 || value[1] != (value.length == 8 ? 1 : 2))
        {
            return false;
        }
        // Bytes 2 and 3 hold the port, and the rest (4 or 16 bytes) the address.
        byte[] portBytes = BitAssistant.subArray(value, 2, 2);
        byte[] ipBytes = BitAssistant.subArray(value, 4);
        if (transactionId != null)
        {
            xorIPAddress(ipBytes, transactionId);
            xorPort(portBytes, ipBytes);
        }
        try
        {
            // ipPort[0] is written only when the conversion succeeds, so every false return leaves
            // the caller's array unchanged.
            ipPort[0] = InetAddress.getByAddress(ipBytes).getHostAddress();
        }
        catch (Exception ex)
        {
            return false;
        }
        // The port is read back from network order; the caller's array needs at least two slots.
        ipPort[1] = BitAssistant.toIntegerFromShortNetwork(portBytes, 0);
        return true;
    }
}
