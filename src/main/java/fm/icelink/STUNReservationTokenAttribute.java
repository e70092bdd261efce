/*
 * Carries the 8-byte RESERVATION-TOKEN value and passes the array through unchanged in both
 * directions.
 */
package fm.icelink;

/**
 * RESERVATION-TOKEN (0x0022, RFC 5766 14.9): 8 bytes naming a reserved relay port.
 */
class STUNReservationTokenAttribute extends STUNAttribute
{
    /**
     * Held by reference: getToken and getValueBytes return this same array, so changing it changes
     * the attribute.
     */
    private byte[] _token;

    public STUNReservationTokenAttribute(byte[] token)
    {
        _token = token;
    }

    public byte[] getToken()
    {
        return _token;
    }

    byte[] getValueBytes()
    {
        return _token;
    }

    public static STUNAttribute fromValueBytes(byte[] value)
    {
        // Any length other than 8 gives null.
        return (value.length == 8) ? new STUNReservationTokenAttribute(value) : null;
    }
}
