/*
 * Reads and writes one SDES crypto line. parseValue splits the value into tag, suite and inline
 * key, then decodes the Base64 key material into a master key and a salt. getValue joins key and
 * salt back into one Base64 string. Key and salt are set after construction through setKeySalt,
 * which returns the instance so that parsing can chain it.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Crypto;
import fm.Holder;
import fm.ParseAssistant;
import fm.StringExtensions;

/**
 * An SDES key (RFC 4568): "a=crypto:tag suite inline:base64(key || salt)". A lifetime or MKI
 * after the key, and session parameters, are not kept.
 */
public class SDPCryptoAttribute extends SDPAttribute
{
    private int _tag;
    private String _cryptoSuite;
    private byte[] _key;
    private byte[] _salt;

    public SDPCryptoAttribute(int tag, String cryptoSuite)
    {
        super("crypto", null);
        _tag = tag;
        _cryptoSuite = cryptoSuite;
    }

    /**
     * The first 16 bytes of the inline key are the master key, the rest the master salt.
     */
    static SDPCryptoAttribute parseValue(String value)
    {
        // Fields are separated by single spaces, and at least three are needed (tag, suite, key
        // parameter), or the index into parts throws.
        String[] parts = StringExtensions.split(value.trim(), new char[] { ' ' });
        if (!parts[2].startsWith("inline:"))
        {
            throw new IllegalArgumentException("Only inline keys are supported.");
        }
        // substring(7) drops "inline:", and anything after the first '|', such as a lifetime or
        // MKI, is cut off before decoding.
        String inline = StringExtensions.split(parts[2].substring(7), new char[] { '|' })[0];
        Holder<byte[]> keySalt = new Holder<byte[]>(null);
        if (!Crypto.tryBase64Decode(inline, keySalt))
        {
            throw new IllegalArgumentException("The inline key is not Base64.");
        }
        // For example, a 30-byte decode gives a 16-byte key and a 14-byte salt, and the tag must
        // be a number or the integer parse throws.
        return new SDPCryptoAttribute(ParseAssistant.parseIntegerValue(parts[0]), parts[1]).setKeySalt(BitAssistant.subArray(keySalt.getValue(), 0, 16), BitAssistant.subArray(keySalt.getValue(), 16));
    }

    @Override
    String getValue()
    {
        // Expects setKeySalt to have run first. Key bytes come first and salt bytes after, which
        // is the same split that parseValue undoes.
        ByteCollection keySalt = new ByteCollection(_key);
        keySalt.addRange(_salt);
        return StringExtensions.format("{0} {1} inline:{2}", _tag, _cryptoSuite, Crypto.base64Encode(keySalt.toArray()));
    }

    public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt)
    {
        _key = key;
        _salt = salt;
        return this;
    }

    public String getCryptoSuite()
    {
        return _cryptoSuite;
    }

    public byte[] getKey()
    {
        return _key;
    }

    public byte[] getSalt()
    {
        return _salt;
    }

    public int getTag()
    {
        return _tag;
    }

    public void setTag(int value)
    {
        _tag = value;
    }
}
