/*
 * Keeps one flag, encoded as the high bit of a single byte; decoding looks only at that bit, so
 * other bits a sender sets are ignored, and any length but one yields null.
 */
package fm.icelink;

/**
 * EVEN-PORT (0x0018, RFC 5766 14.6): one byte whose high bit asks to reserve the next higher
 * port as well.
 */
class STUNEvenPortAttribute extends STUNAttribute
{
    boolean _reserveNextHigher;

    public STUNEvenPortAttribute(boolean reserveNextHigher)
    {
        _reserveNextHigher = reserveNextHigher;
    }

    byte[] getValueBytes()
    {
        return new byte[] { (byte)(_reserveNextHigher ? 0x80 : 0) };
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        return (value.length == 1) ? new STUNEvenPortAttribute((value[0] & 0x80) != 0) : null;
    }
}
