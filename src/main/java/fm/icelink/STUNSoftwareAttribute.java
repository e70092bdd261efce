/*
 * Wraps the SOFTWARE string, encoding it to UTF-8 when sent and decoding the full received value
 * back into a string.
 */
package fm.icelink;

import fm.Encoding;

/**
 * SOFTWARE (0x8022, RFC 5389 15.10), UTF-8.
 */
class STUNSoftwareAttribute extends STUNAttribute
{
    private String _value;

    public STUNSoftwareAttribute(String value)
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
        // No length check is made, so every received value gives an attribute.
        return new STUNSoftwareAttribute(Encoding.getUTF8().getString(value, 0, value.length));
    }
}
