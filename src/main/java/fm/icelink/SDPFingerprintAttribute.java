/*
 * Holds a hash function name and fingerprint text and writes them as the value of an SDP
 * fingerprint attribute. Nothing is parsed or checked here.
 */
package fm.icelink;

import fm.StringExtensions;

/**
 * The DTLS certificate fingerprint (RFC 4572): "a=fingerprint:sha-256 AB:CD:...".
 */
public class SDPFingerprintAttribute extends SDPAttribute
{
    private String _hashFunction;
    private String _fingerprint;

    public SDPFingerprintAttribute(String hashFunction, String fingerprint)
    {
        super("fingerprint", null);
        _hashFunction = hashFunction;
        _fingerprint = fingerprint;
    }

    @Override
    String getValue()
    {
        // The two parts are joined by a single space, so "sha-256" and "AB:CD" give "sha-256
        // AB:CD".
        return StringExtensions.concat(_hashFunction, " ", _fingerprint);
    }

    public String getFingerprint()
    {
        return _fingerprint;
    }

    public String getHashFunction()
    {
        return _hashFunction;
    }
}
