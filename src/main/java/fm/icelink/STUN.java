/*
 * Builds the byte keys used for MESSAGE-INTEGRITY: the short-term key from the password alone, and
 * the long-term key by hashing user name, realm and password together.
 */
package fm.icelink;

import fm.Encoding;

/**
 * MESSAGE-INTEGRITY keys (RFC 5389 15.4).
 */
class STUN
{
    /**
     * The short-term key is the password itself, UTF-8 encoded (SASLprep leaves ASCII passwords
     * unchanged; it is not applied to others).
     */
    public static byte[] createShortTermKey(String password)
    {
        return Encoding.getUTF8().getBytes(password);
    }

    /**
     * The long-term key is MD5(username ":" realm ":" password).
     */
    public static byte[] createLongTermKey(String username, String realm, String password)
    {
        // The three parts are joined with single colons and no other separator, so "u", "r" and
        // "p" hash the text "u:r:p".
        return Crypto.getMd5Hash(username + ":" + realm + ":" + password);
    }
}
