/*
 * Carries an ICE password as an SDP attribute value and can generate a fresh random one.
 */
package fm.icelink;

import fm.LockedRandomizer;

/**
 * The ICE password (RFC 5245 section 15.4): "a=ice-pwd:...".
 */
public class SDPIcePasswordAttribute extends SDPAttribute
{
    private String _password;

    public SDPIcePasswordAttribute(String password)
    {
        super("ice-pwd", null);
        _password = password;
    }

    /**
     * 24 random letters and digits (RFC 5245 asks for at least 22 ice-chars). The password does
     * not depend on the user name.
     */
    public static String generatePassword(String username)
    {
        return LockedRandomizer.randomString(24);
    }

    @Override
    String getValue()
    {
        // The value is the stored password exactly as given, with no length or character check
        // applied here.
        return _password;
    }

    public String getPassword()
    {
        return _password;
    }
}
