/*
 * Carries the 64-bit tie-breaker as eight network-order bytes; a value of any other length is
 * rejected with null.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * ICE-CONTROLLED (0x8029, RFC 5245 19.1): the tie-breaker, 64 bits.
 */
class STUNIceControlledAttribute extends STUNAttribute
{
    private long _value;

    public STUNIceControlledAttribute(long value)
    {
        _value = value;
    }

    byte[] getValueBytes()
    {
        return BitAssistant.getLongBytesNetwork(_value);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return (value.length == 8) ? new STUNIceControlledAttribute(BitAssistant.toLongNetwork(value, 0)) : null;
    }
}
