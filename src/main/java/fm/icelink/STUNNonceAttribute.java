/*
 * Keeps the nonce as a string, converting to and from UTF-8 bytes; every received value decodes,
 * whatever its length, empty included.
 */
package fm.icelink;

import fm.Encoding;

/**
 * NONCE (0x0015, RFC 5389 15.8), UTF-8.
 */
class STUNNonceAttribute extends STUNAttribute
{
    private String _value;

    public STUNNonceAttribute(String value)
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
        return new STUNNonceAttribute(Encoding.getUTF8().getString(value, 0, value.length));
    }
}
