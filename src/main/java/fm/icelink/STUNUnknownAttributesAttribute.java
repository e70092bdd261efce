/*
 * Encodes a list of 16-bit attribute types as consecutive two-byte network-order fields, and
 * decodes them back the same way.
 */
package fm.icelink;

import fm.BitAssistant;

/**
 * UNKNOWN-ATTRIBUTES (0x000A, RFC 5389 15.9): the 16-bit types a 420 error did not understand.
 */
class STUNUnknownAttributesAttribute extends STUNAttribute
{
    private int[] _types;

    public STUNUnknownAttributesAttribute(int[] types)
    {
        _types = types;
    }

    byte[] getValueBytes()
    {
        // Two bytes per type, so three types give a six-byte value.
        byte[] value = new byte[_types.length * 2];
        for (int i = 0; i < _types.length; i++)
        {
            // Each type lands at offset i * 2, so the third of three types fills bytes 4 and 5.
            BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(_types[i]), 0, value, i * 2, 2);
        }
        return value;
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        // Integer division drops a trailing odd byte: a 5-byte value gives two types, and the last
        // byte is ignored.
        int[] types = new int[value.length / 2];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = BitAssistant.toIntegerFromShortNetwork(value, i * 2);
        }
        return new STUNUnknownAttributesAttribute(types);
    }
}
