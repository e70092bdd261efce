/*
 * Signing and checking both go through STUNMessage.setLength with 24, the attribute's 4 header and
 * 20 value bytes, so the HMAC input always has a length field ending just past this attribute. An
 * attribute built with a key gets its value from sign during STUNMessage.getBytes; a parsed one
 * holds no key and takes one in isValid.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * MESSAGE-INTEGRITY (0x0008, RFC 5389 15.4): the HMAC-SHA1 of the message before it, keyed with
 * a short- or long-term key (see STUN). An attribute built with a key is computed when its
 * message is encoded; a parsed one keeps the message bytes before it to check them.
 */
class STUNMessageIntegrityAttribute extends STUNAttribute
{
    /**
     * Null for parsed attributes, which fromValueBytes creates without a key.
     */
    private byte[] _key;
    private byte[] _hmac;
    private byte[] _messageBytes;

    public STUNMessageIntegrityAttribute(byte[] key)
    {
        _key = key;
    }

    /**
     * Computes the value over the message so far, whose length field already counts this
     * attribute.
     */
    void sign(byte[] messageBytes)
    {
        _hmac = Crypto.getHmacSha1(_key, messageBytes);
    }

    byte[] getValueBytes()
    {
        return _hmac;
    }

    /**
     * True when the received value is the HMAC of the received message under this key.
     */
    public boolean isValid(byte[] key)
    {
        // This also gives false for an attribute built locally, which has no received message
        // bytes.
        if (_messageBytes == null || _hmac == null || key == null)
        {
            return false;
        }
        // The received bytes still hold the header length as sent; rewriting it to count this
        // attribute reproduces what the sender signed, even when a fingerprint followed.
        byte[] expected = Crypto.getHmacSha1(key, STUNMessage.setLength(new ByteCollection(_messageBytes), 24));
        return BitAssistant.sequencesAreEqual(expected, _hmac);
    }

    public static STUNAttribute fromValueBytes(byte[] value, byte[] messageBytes)
    {
        // HMAC-SHA1 yields 20 bytes, so any other length gives null.
        if (value.length != 20)
        {
            return null;
        }
        STUNMessageIntegrityAttribute attribute = new STUNMessageIntegrityAttribute(null);
        attribute._hmac = value;
        attribute._messageBytes = messageBytes;
        return attribute;
    }
}
