/*
 * Carries an ICE user name fragment as an SDP attribute value and can generate a random one. The
 * fragment is written exactly as stored, with no length or character check.
 */
package fm.icelink;

import fm.LockedRandomizer;

/**
 * The ICE user name fragment (RFC 5245 section 15.4): "a=ice-ufrag:...".
 */
public class SDPIceUfragAttribute extends SDPAttribute
{
    private String _ufrag;

    public SDPIceUfragAttribute(String ufrag)
    {
        super("ice-ufrag", null);
        _ufrag = ufrag;
    }

    /**
     * 8 random letters and digits; RFC 5245 asks for at least 4 ice-chars.
     */
    public static String generateUfrag()
    {
        return LockedRandomizer.randomString(8);
    }

    @Override
    String getValue()
    {
        return _ufrag;
    }

    public String getUfrag()
    {
        return _ufrag;
    }
}
