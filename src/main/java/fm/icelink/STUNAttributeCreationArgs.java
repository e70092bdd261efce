/*
 * Bundles the inputs an attribute factory receives: the attribute's own value plus its message
 * context, because some attributes, such as integrity and fingerprint, check the bytes that come
 * before them.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * What an attribute is built from: its value, the message bytes before it and the message's
 * transaction id.
 */
class STUNAttributeCreationArgs extends Dynamic
{
    private byte[] _valueBytes;
    /**
     * Everything in the message before this attribute, header included; STUNMessage.parseBytes
     * passes bytes 0 up to the attribute's offset.
     */
    private byte[] _messageBytes;
    private byte[] _transactionId;

    public STUNAttributeCreationArgs(byte[] valueBytes, byte[] messageBytes, byte[] transactionId)
    {
        _valueBytes = valueBytes;
        _messageBytes = messageBytes;
        _transactionId = transactionId;
    }

    public byte[] getValueBytes()
    {
        return _valueBytes;
    }

    public byte[] getMessageBytes()
    {
        return _messageBytes;
    }

    public byte[] getTransactionId()
    {
        return _transactionId;
    }
}
