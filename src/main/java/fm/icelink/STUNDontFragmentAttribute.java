/*
 * A flag attribute whose presence alone matters: it always encodes as an empty value, and parsing
 * ignores whatever value bytes arrive.
 */
package fm.icelink;

/**
 * DONT-FRAGMENT (0x001A, RFC 5766 14.8): no value.
 */
class STUNDontFragmentAttribute extends STUNAttribute
{
    byte[] getValueBytes()
    {
        return new byte[0];
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return new STUNDontFragmentAttribute();
    }
}
