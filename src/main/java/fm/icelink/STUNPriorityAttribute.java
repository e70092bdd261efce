/*
 * Holds the PRIORITY attribute value and encodes it as four network-order bytes, decoding received
 * bytes back into a long.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * PRIORITY (0x0024, RFC 5245 19.1): the candidate priority, 32 bits unsigned.
 */
class STUNPriorityAttribute extends STUNAttribute
{
    /**
     * A long, so the full unsigned 32-bit range fits: 0xFFFFFFFF reads as 4294967295 rather than
     * -1.
     */
    private long _value;

    public STUNPriorityAttribute(long value)
    {
        _value = value;
    }

    public long getPriority()
    {
        return _value;
    }

    byte[] getValueBytes()
    {
        return BitAssistant.getIntegerBytesFromLongNetwork(_value);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        // Any length other than 4 gives null instead of an attribute.
        return (value.length == 4) ? new STUNPriorityAttribute(BitAssistant.toLongFromIntegerNetwork(value, 0)) : null;
    }
}
