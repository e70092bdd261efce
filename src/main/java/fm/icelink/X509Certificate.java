/*
 * Holds the DER bytes exactly as given, with no parsing, and formats their digest as a
 * colon-separated hex string.
 */
package fm.icelink;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A DER-encoded X.509 certificate, as it goes into the a=fingerprint line of SDP (RFC 4572).
 */
class X509Certificate
{
    private byte[] _der;

    public X509Certificate(byte[] der)
    {
        _der = der;
    }

    public byte[] getBytes() { return _der; }

    /**
     * Upper-case hex bytes of the SHA-256 digest of the DER bytes, separated by colons.
     */
    public String getSha256FingerprintString()
    {
        return getFingerprintString("sha-256");
    }

    /**
     * The same for a hash function named as in SDP (RFC 4572 section 5), e.g. "sha-1".
     */
    public String getFingerprintString(String algorithm)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            // The SDP name is upper-cased to match a Java MessageDigest name, so "sha-256" becomes
            // "SHA-256"; a name Java does not know ends in a RuntimeException.
            for (byte b : MessageDigest.getInstance(algorithm.toUpperCase()).digest(_der))
            {
                // Each byte is masked to 0..255 and written as two hex digits, with a colon before
                // every byte but the first. A 32-byte SHA-256 digest therefore gives 95
                // characters.
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
