/*
 * Stores the 64-bit tie-breaker in a long, encoded as eight network-order bytes; only an
 * eight-byte value decodes, anything else gives null.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * ICE-CONTROLLING (0x802A, RFC 5245 19.1): the tie-breaker, 64 bits.
 */
class STUNIceControllingAttribute extends STUNAttribute
{
    private long _value;

    public STUNIceControllingAttribute(long value)
    {
        _value = value;
    }

    byte[] getValueBytes()
    {
        return BitAssistant.getLongBytesNetwork(_value);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return (value.length == 8) ? new STUNIceControllingAttribute(BitAssistant.toLongNetwork(value, 0)) : null;
    }
}
