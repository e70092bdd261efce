/*
 * Holds the fields of the origin line. A new origin gets the default user name and version plus a
 * random session id, and parse overwrites all of them from text. The address type is worked out
 * from the address when the line is written rather than stored.
 */
package fm.icelink;

import fm.LockedRandomizer;
import fm.StringExtensions;

/**
 * The "o=" line (RFC 4566 section 5.2): "o=username sess-id sess-version IN IP4 address".
 */
public class SDPOrigin
{
    private String _username = "-";
    private String _sessionId;
    private String _sessionVersion = "1";
    private String _unicastAddress;

    /**
     * A new session: user name "-", a random 62-bit session id and version 1.
     */
    public SDPOrigin(String unicastAddress)
    {
        _unicastAddress = unicastAddress;
        // The first draw is shifted 31 bits left and ORed with the second, so when both draws are
        // non-negative and below Integer.MAX_VALUE they fill separate bit ranges.
        _sessionId = Long.toString(((long)LockedRandomizer.next(Integer.MAX_VALUE) << 31) | LockedRandomizer.next(Integer.MAX_VALUE));
    }

    static SDPOrigin parse(String value)
    {
        String[] parts = StringExtensions.split(value, new char[] { ' ' });
        // Needs exactly six single-space fields with "IN" fourth. The address type at parts[4] is
        // not kept, so "IN IP4 ::1" is written back as IP6.
        if (parts.length != 6 || !parts[3].equals("IN"))
        {
            throw new IllegalArgumentException("The origin must have 6 fields.");
        }
        // The random session id drawn by the constructor is overwritten just below.
        SDPOrigin origin = new SDPOrigin(parts[5]);
        origin._username = parts[0];
        origin._sessionId = parts[1];
        origin._sessionVersion = parts[2];
        return origin;
    }

    @Override
    public String toString()
    {
        return StringExtensions.format("o={0} {1} {2} IN {3} {4}", _username, _sessionId, _sessionVersion, SDPConnectionData.getAddressType(_unicastAddress), _unicastAddress);
    }
}
