/*
 * Encodes a channel number as two big-endian bytes followed by two zero bytes, and decodes only
 * four-byte values.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * CHANNEL-NUMBER (0x000C, RFC 5766 14.1): 16 bits, then 16 reserved bits.
 */
class STUNChannelNumberAttribute extends STUNAttribute
{
    private int _value;

    public STUNChannelNumberAttribute(int value)
    {
        _value = value;
    }

    byte[] getValueBytes()
    {
        // Only the low 16 bits are written; 0x4001 becomes 0x40, 0x01, 0, 0.
        return new byte[] { (byte)(_value >> 8), (byte)_value, 0, 0 };
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return (value.length == 4) ? new STUNChannelNumberAttribute(BitAssistant.toIntegerFromShortNetwork(value, 0)) : null;
    }
}
