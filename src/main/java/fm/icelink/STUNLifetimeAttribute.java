/*
 * Stores the lifetime as a Java int that is written and read as four network-order bytes; a value
 * of any other length decodes to null.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * LIFETIME (0x000D, RFC 5766 14.2): seconds, 32 bits.
 */
class STUNLifetimeAttribute extends STUNAttribute
{
    private int _value;

    public STUNLifetimeAttribute(int value)
    {
        _value = value;
    }

    public int getLifetime()
    {
        return _value;
    }

    byte[] getValueBytes()
    {
        return BitAssistant.getIntegerBytesNetwork(_value);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return (value.length == 4) ? new STUNLifetimeAttribute(BitAssistant.toIntegerNetwork(value, 0)) : null;
    }
}
