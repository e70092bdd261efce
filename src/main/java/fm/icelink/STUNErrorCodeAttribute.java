/*
 * Holds an error code and reason phrase, splitting the code into a class and a number on the wire
 * and joining them again when parsing.
 */
package fm.icelink;

import fm.Encoding;

/**
 * ERROR-CODE (0x0009, RFC 5389 15.6): 21 zero bits, the class (hundreds, 3 bits), the number
 * (0-99, 8 bits) and a UTF-8 reason phrase.
 */
class STUNErrorCodeAttribute extends STUNAttribute
{
    private int _code;
    private String _reason;

    public STUNErrorCodeAttribute(int code, String reason)
    {
        _code = code;
        _reason = reason;
    }

    public int getCode()
    {
        return _code;
    }

    byte[] getValueBytes()
    {
        // A null reason encodes as an empty phrase, which leaves a four-byte value.
        byte[] reason = Encoding.getUTF8().getBytes(_reason == null ? "" : _reason);
        byte[] value = new byte[4 + reason.length];
        // Bytes 0 and 1 stay zero; for 438, byte 2 gets 4 and byte 3 gets 38, with the class
        // masked to three bits.
        value[2] = (byte)((_code / 100) & 0x07);
        value[3] = (byte)(_code % 100);
        System.arraycopy(reason, 0, value, 4, reason.length);
        return value;
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        // Decoding reverses the split, 4 * 100 + 38 = 438, masking byte 3 because Java bytes are
        // signed; values shorter than four bytes yield null.
        return (value.length < 4) ? null : new STUNErrorCodeAttribute((value[2] & 0x07) * 100 + (value[3] & 0xFF), Encoding.getUTF8().getString(value, 4, value.length - 4));
    }
}
