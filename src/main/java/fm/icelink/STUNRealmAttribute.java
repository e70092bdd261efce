/*
 * Wraps the REALM string, encoding it to UTF-8 for the wire and decoding the whole received value
 * back into a string.
 */
package fm.icelink;

import fm.Encoding;

/**
 * REALM (0x0014, RFC 5389 15.7), UTF-8.
 */
class STUNRealmAttribute extends STUNAttribute
{
    private String _value;

    public STUNRealmAttribute(String value)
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
        return new STUNRealmAttribute(Encoding.getUTF8().getString(value, 0, value.length));
    }
}
