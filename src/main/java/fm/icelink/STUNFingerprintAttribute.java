/*
 * STUNMessage.getBytes writes _value directly just before encoding the attribute, and
 * STUNMessage.parseBytes calls isValid on a parsed one, rejecting the whole message when it fails.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * FINGERPRINT (0x8028, RFC 5389 15.5): the CRC-32 of the message before it, XOR 0x5354554E.
 * The value is computed when its message is encoded; a parsed one keeps the message bytes
 * before it to check them.
 */
class STUNFingerprintAttribute extends STUNAttribute
{
    long _value;
    private byte[] _messageBytes;

    public STUNFingerprintAttribute()
    {
    }

    byte[] getValueBytes()
    {
        return BitAssistant.getIntegerBytesFromLongNetwork(_value);
    }

    boolean isValid()
    {
        // The stored bytes still hold the received header length; setLength rewrites it to end
        // just past this attribute, 4 header plus 4 value bytes, which is the length the sender
        // computed over.
        return STUNMessage.computeFingerprint(STUNMessage.setLength(new ByteCollection(_messageBytes), 8)) == _value;
    }

    public static STUNAttribute fromValueBytes(byte[] value, byte[] messageBytes)
    {
        // Any other value length yields null.
        if (value.length != 4)
        {
            return null;
        }
        STUNFingerprintAttribute attribute = new STUNFingerprintAttribute();
        attribute._value = BitAssistant.toLongFromIntegerNetwork(value, 0);
        attribute._messageBytes = messageBytes;
        return attribute;
    }
}
