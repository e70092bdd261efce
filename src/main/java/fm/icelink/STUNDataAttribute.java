/*
 * Wraps the relayed bytes unchanged: the array passed in is the one getData and getValueBytes
 * return, and parsing accepts any length, empty included.
 */
package fm.icelink;

/**
 * DATA (0x0013, RFC 5766 14.4): the relayed application data.
 */
class STUNDataAttribute extends STUNAttribute
{
    private byte[] _data;

    public STUNDataAttribute(byte[] data)
    {
        _data = data;
    }

    public byte[] getData()
    {
        return _data;
    }

    byte[] getValueBytes()
    {
        return _data;
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return new STUNDataAttribute(value);
    }
}
