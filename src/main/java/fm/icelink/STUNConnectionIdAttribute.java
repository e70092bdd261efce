/*
 * Stores the connection id in a long, which can hold every unsigned 32-bit value, and writes and
 * reads it as four network-order bytes; any value length other than four gives null.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * CONNECTION-ID (0x002A, RFC 6062 6.2.1): 32 bits unsigned.
 */
class STUNConnectionIdAttribute extends STUNAttribute
{
    private long _value;

    public STUNConnectionIdAttribute(long value)
    {
        _value = value;
    }

    public long getConnectionId()
    {
        return _value;
    }

    byte[] getValueBytes()
    {
        return BitAssistant.getIntegerBytesFromLongNetwork(_value);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return (value.length == 4) ? new STUNConnectionIdAttribute(BitAssistant.toLongFromIntegerNetwork(value, 0)) : null;
    }
}
