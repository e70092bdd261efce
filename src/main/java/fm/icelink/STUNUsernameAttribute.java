/*
 * Wraps the USERNAME string, encoding it to UTF-8 for the wire and decoding the whole received
 * value back into a string.
 */
package fm.icelink;

import fm.Encoding;

/**
 * USERNAME (0x0006, RFC 5389 15.3), UTF-8.
 */
class STUNUsernameAttribute extends STUNAttribute
{
    private String _value;

    public STUNUsernameAttribute(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }

    byte[] getValueBytes()
    {
        return Encoding.getUTF8().getBytes(_value);
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        // No length check is made, so a value of any byte count gives an attribute.
        return new STUNUsernameAttribute(Encoding.getUTF8().getString(value, 0, value.length));
    }
}
