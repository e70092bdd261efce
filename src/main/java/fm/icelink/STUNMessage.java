/*
 * Encodes and decodes STUN and TURN messages. parseBytes checks the header, splits the type field
 * into a method and a message class, and builds the matching subclass through create. It then
 * collects the attributes in wire order. getBytes does the reverse, using the subclass's method
 * and the stored message type. getMethod and create together tie each subclass to its method code,
 * so a new message kind needs an entry in both. All attributes sit in one list that the typed
 * accessors read and replace, and lookups act on the first attribute of exactly the given class.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.IntegerHolder;

import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * A STUN message (RFC 5389 6): a 20-byte header (type, length, magic cookie, transaction id)
 * and attributes. The method comes from the subclass, the class from the message type.
 * MESSAGE-INTEGRITY and FINGERPRINT are computed when the message is encoded and always go last.
 */
abstract class STUNMessage
{
    /**
     * Compared at byte offset 4 of every parsed message and written there by getBytes;
     * getMagicCookie hands out this same array, not a copy.
     */
    private static final byte[] _magicCookie = new byte[] { 0x21, 0x12, (byte)0xA4, 0x42 };
    /**
     * XORed into the CRC-32 in computeFingerprint; both fit in 32 bits, so the result stays an
     * unsigned 32-bit value in a long.
     */
    private static final long _fingerprintXor = 0x5354554EL;

    /**
     * getBytes writes its ordinal as the two class bits and parseBytes reads them back through
     * values(), so the enum's order has to match the class codes.
     */
    private STUNMessageType _messageType;
    /**
     * Twelve bytes, written right after the cookie; create also sets it on messages whose
     * constructors take none.
     */
    private byte[] _transactionId;
    /**
     * Kept in insertion or wire order, but getBytes still moves MESSAGE-INTEGRITY and FINGERPRINT
     * to the end.
     */
    private ArrayList<STUNAttribute> _attributes = new ArrayList<STUNAttribute>();

    public STUNMessage(STUNMessageType messageType, byte[] transactionId)
    {
        _messageType = messageType;
        _transactionId = transactionId;
    }

    public static byte[] getMagicCookie()
    {
        return _magicCookie;
    }

    public static byte[] generateTransactionId()
    {
        // Twelve bytes, the same size parseBytes copies from offset 8.
        return Crypto.secureRandom(12);
    }

    public STUNMessageType getMessageType()
    {
        return _messageType;
    }

    public byte[] getTransactionId()
    {
        return _transactionId;
    }

    public STUNAttribute[] getAttributes()
    {
        // A new array on each call, so adding to it does not change the message.
        return _attributes.toArray(new STUNAttribute[0]);
    }

    /**
     * The method code of a message class (RFC 5389 18.1, RFC 5766 13, RFC 6062 6.1); -1 for none.
     */
    private static int getMethod(Class type)
    {
        // Matched with isAssignableFrom, so a subclass of a listed class gets that class's method,
        // and the first match in this order wins. The two arrays are parallel: types[i] has
        // methods[i].
        Class[] types = new Class[] { STUNBindingMessage.class, STUNAllocateMessage.class, STUNRefreshRequest.class, STUNRefreshResponse.class,
            STUNSendIndication.class, STUNDataMessage.class, STUNCreatePermissionMessage.class,
            STUNChannelBindMessage.class, STUNConnectMessage.class, STUNConnectionBindMessage.class, STUNConnectionAttemptMessage.class };
        int[] methods = new int[] { 0x001, 0x003, 0x004, 0x004, 0x006, 0x007, 0x008, 0x009, 0x00A, 0x00B, 0x00C };
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].isAssignableFrom(type))
            {
                return methods[i];
            }
        }
        // No branch in create takes -1, so createSiblingMessage returns null for an unlisted
        // class.
        return -1;
    }

    /**
     * Builds the message class for a method and message type; null for pairs that do not exist.
     */
    private static STUNMessage create(int method, STUNMessageType type, byte[] transactionId)
    {
        // Any type other than Request and Indication takes a response branch below, with success
        // true only for SuccessResponse.
        boolean request = type == STUNMessageType.Request;
        boolean indication = type == STUNMessageType.Indication;
        boolean success = type == STUNMessageType.SuccessResponse;
        STUNMessage message = null;
        if (method == 0x001)
        {
            // Binding is the one method built for every kind: request, indication and either
            // response.
            message = request ? new STUNBindingRequest() : (indication ? new STUNBindingIndication() : new STUNBindingResponse(transactionId, success));
        }
        else if (method == 0x003 && !indication)
        {
            // Methods guarded by !indication fall through to null for an indication. 0x006, 0x007
            // and 0x00C accept only an indication, so a request or response of those also gives
            // null.
            message = request ? new STUNAllocateRequest() : new STUNAllocateResponse(transactionId, success);
        }
        else if (method == 0x004 && !indication)
        {
            message = request ? new STUNRefreshRequest() : new STUNRefreshResponse(transactionId, success);
        }
        else if (method == 0x006 && indication)
        {
            message = new STUNSendIndication();
        }
        else if (method == 0x007 && indication)
        {
            message = new STUNDataIndication();
        }
        else if (method == 0x008 && !indication)
        {
            message = request ? new STUNCreatePermissionRequest() : new STUNCreatePermissionResponse(transactionId, success);
        }
        else if (method == 0x009 && !indication)
        {
            message = request ? new STUNChannelBindRequest() : new STUNChannelBindResponse(transactionId, success);
        }
        else if (method == 0x00A && !indication)
        {
            message = request ? new STUNConnectRequest() : new STUNConnectResponse(transactionId, success);
        }
        else if (method == 0x00B && !indication)
        {
            message = request ? new STUNConnectionBindRequest() : new STUNConnectionBindResponse(transactionId, success);
        }
        else if (method == 0x00C && indication)
        {
            message = new STUNConnectionAttemptIndication();
        }
        if (message != null)
        {
            // Set here as well because request constructors take no transaction id; a parsed or
            // sibling message must keep the one it was given.
            message._transactionId = transactionId;
        }
        return message;
    }

    /**
     * A message of the same method as the given message class, with another message type.
     */
    public static STUNMessage createSiblingMessage(Class type, STUNMessageType messageType, byte[] transactionId)
    {
        // Example: STUNAllocateRequest.class with SuccessResponse gives method 0x003, and so a
        // successful STUNAllocateResponse carrying the given id.
        return create(getMethod(type), messageType, transactionId);
    }

    public static STUNMessage parseBytes(byte[] bytes)
    {
        // The byte count is discarded; the other overload tells where a following message starts.
        return parseBytes(bytes, new IntegerHolder(0));
    }

    /**
     * Decodes the message at the start of the bytes and sets bytesParsed to its size. Returns null
     * when the bytes are not STUN, hold no whole message yet (TCP framing), carry a wrong
     * FINGERPRINT or an unknown comprehension-required attribute (0x0000-0x7FFF), or are of an
     * unknown method. Unknown comprehension-optional attributes are skipped, and attributes after
     * MESSAGE-INTEGRITY other than FINGERPRINT are ignored (RFC 5389 15.4).
     */
    public static STUNMessage parseBytes(byte[] bytes, IntegerHolder bytesParsed)
    {
        // Rejects input shorter than the header, input with either top bit of the first byte set,
        // and input without the cookie at offset 4.
        if (bytes == null || bytes.length < 20 || (bytes[0] & 0xC0) != 0 || !BitAssistant.sequencesAreEqual(bytes, 4, _magicCookie, 0, 4))
        {
            return null;
        }
        // Counts the attribute bytes only, not the 20-byte header.
        int length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
        // A multiple of 4 keeps every attribute start 4-aligned, so while offset is below the end
        // a whole 4-byte attribute header remains to read. A buffer shorter than header plus
        // length means the message has not fully arrived.
        if (length % 4 != 0 || bytes.length < 20 + length)
        {
            return null;
        }
        int type = BitAssistant.toIntegerFromShortNetwork(bytes, 0);
        // Gathers the 12 method bits from around the two class bits at positions 4 and 8. Example:
        // type 0x0101 gives method 0x001 and class (2 | 0) = 2, so values()[2], the same ordinal
        // getBytes writes for a success response.
        int method = ((type >> 2) & 0xF80) | ((type >> 1) & 0x070) | (type & 0x00F);
        STUNMessageType messageType = STUNMessageType.values()[((type >> 7) & 2) | ((type >> 4) & 1)];
        // Bytes 8 to 19, also handed to each attribute's parser.
        byte[] transactionId = BitAssistant.subArray(bytes, 8, 12);
        STUNMessage message = create(method, messageType, transactionId);
        // Either an unknown method or a method and class pair that create does not build.
        if (message == null)
        {
            return null;
        }
        boolean integrityFound = false;
        for (int offset = 20; offset < 20 + length; )
        {
            int attributeType = BitAssistant.toIntegerFromShortNetwork(bytes, offset);
            int attributeLength = BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
            // The declared length excludes padding; any attribute running past the message end
            // rejects the whole message.
            if (offset + 4 + attributeLength > 20 + length)
            {
                return null;
            }
            // STUNAttribute.parseBytes gets the attribute's own bytes, everything before it and
            // the transaction id; a null result means it was not understood.
            STUNAttribute attribute = STUNAttribute.parseBytes(BitAssistant.subArray(bytes, offset, 4 + attributeLength), BitAssistant.subArray(bytes, 0, offset), transactionId);
            // Types 0x8000 and up are comprehension-optional, so an unknown one is only skipped.
            if (attribute == null && attributeType < 0x8000)
            {
                return null;
            }
            // The fingerprint ends parsing: bytes after it within the length are not read, though
            // bytesParsed still counts them.
            if (attribute instanceof STUNFingerprintAttribute)
            {
                if (!((STUNFingerprintAttribute)attribute).isValid())
                {
                    return null;
                }
                message._attributes.add(attribute);
                break;
            }
            // Once MESSAGE-INTEGRITY is stored, later attributes are still walked, so a
            // FINGERPRINT after it is found, but they are not stored.
            if (attribute != null && !integrityFound)
            {
                message._attributes.add(attribute);
                integrityFound = attribute instanceof STUNMessageIntegrityAttribute;
            }
            // Steps over the value padded to 4 bytes; for example, length 5 advances 4 + 8 = 12.
            offset += 4 + ((attributeLength + 3) & ~3);
        }
        // The whole declared message, so a stream reader can cut here for the next one.
        bytesParsed.setValue(20 + length);
        return message;
    }

    /**
     * Encodes the message. MESSAGE-INTEGRITY is the HMAC-SHA1 of the message before it, with the
     * length field already counting it; FINGERPRINT is the CRC-32 of the message before it, XOR
     * 0x5354554E, with the length counting it as well (RFC 5389 15.4, 15.5).
     */
    public byte[] getBytes()
    {
        ByteCollection bytes = new ByteCollection();
        // Taken from the runtime class through getMethod's table.
        int method = getMethod(getClass());
        int messageClass = _messageType.ordinal();
        // Spreads the method bits around the class bits, the inverse of parseBytes: Binding
        // (0x001) as class 2 gives 0x001 | 0x100 = 0x0101.
        int type = ((method & 0xF80) << 2) | ((method & 0x070) << 1) | (method & 0x00F) | ((messageClass & 2) << 7) | ((messageClass & 1) << 4);
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(type));
        // Placeholder for the length, which setLength fills in.
        bytes.addRange(new byte[2]);
        bytes.addRange(_magicCookie);
        bytes.addRange(_transactionId);
        STUNMessageIntegrityAttribute integrity = getMessageIntegrity();
        // Both are found by exact class and skipped in the loop, so they are written last wherever
        // they sit in the list.
        STUNFingerprintAttribute fingerprint = (STUNFingerprintAttribute)getAttribute(STUNFingerprintAttribute.class);
        for (STUNAttribute attribute : _attributes)
        {
            if (attribute != integrity && attribute != fingerprint)
            {
                bytes.addRange(attribute.getBytes());
            }
        }
        if (integrity != null)
        {
            // 24 counts the integrity attribute about to follow: 4 header bytes and a 20-byte
            // HMAC-SHA1. Example: 20 header bytes and 12 attribute bytes make 32, so the length
            // written before signing is 32 - 20 + 24 = 36.
            integrity.sign(setLength(bytes, 24));
            bytes.addRange(integrity.getBytes());
        }
        if (fingerprint != null)
        {
            // 8 is FINGERPRINT's 4-byte header plus its 4-byte CRC. Continuing the example, the
            // 56-byte array gets 56 - 20 + 8 = 44, which is also the final length.
            fingerprint._value = computeFingerprint(setLength(bytes, 8));
            bytes.addRange(fingerprint.getBytes());
        }
        // Extra 0 writes the true length once everything is added; with neither attribute present,
        // this is the only length written.
        return setLength(bytes, 0);
    }

    /**
     * Writes the attribute length into the header, counting extra bytes still to come, and
     * returns the message so far.
     */
    static byte[] setLength(ByteCollection bytes, int extra)
    {
        byte[] array = bytes.toArray();
        // Writes a 16-bit big-endian value at offset 2; the returned bytes are what get signed or
        // fingerprinted, so the length is set before either.
        BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(array.length - 20 + extra), 0, array, 2, 2);
        return array;
    }

    static long computeFingerprint(byte[] bytes)
    {
        // The CRC covers everything passed, header included.
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue() ^ _fingerprintXor;
    }

    STUNAttribute getAttribute(Class type)
    {
        for (STUNAttribute attribute : _attributes)
        {
            // Exact class match, so a subclass of type is not found here.
            if (attribute.getClass() == type)
            {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Replaces the attribute of the same class, or adds it; null removes it.
     */
    private void setAttribute(Class type, STUNAttribute value)
    {
        STUNAttribute old = getAttribute(type);
        // The index is taken before removal so a replacement keeps the old position: replacing B
        // in [A, B, C] gives [A, B', C]. An attribute of a new class goes to the end.
        int index = (old == null) ? _attributes.size() : _attributes.indexOf(old);
        if (old != null)
        {
            _attributes.remove(old);
        }
        if (value != null)
        {
            _attributes.add(index, value);
        }
    }

    /**
     * Each typed accessor below works through getAttribute or setAttribute by exact class: a
     * getter returns null when the attribute is absent, and a setter given null removes it.
     */
    public STUNConnectionIdAttribute getConnectionId() { return (STUNConnectionIdAttribute)getAttribute(STUNConnectionIdAttribute.class); }
    public void setConnectionId(STUNConnectionIdAttribute value) { setAttribute(STUNConnectionIdAttribute.class, value); }
    public STUNDataAttribute getData() { return (STUNDataAttribute)getAttribute(STUNDataAttribute.class); }
    public void setData(STUNDataAttribute value) { setAttribute(STUNDataAttribute.class, value); }
    public STUNDontFragmentAttribute getDontFragment() { return (STUNDontFragmentAttribute)getAttribute(STUNDontFragmentAttribute.class); }
    public STUNErrorCodeAttribute getErrorCode() { return (STUNErrorCodeAttribute)getAttribute(STUNErrorCodeAttribute.class); }
    public void setErrorCode(STUNErrorCodeAttribute value) { setAttribute(STUNErrorCodeAttribute.class, value); }
    public STUNEvenPortAttribute getEvenPort() { return (STUNEvenPortAttribute)getAttribute(STUNEvenPortAttribute.class); }
    public void setEvenPort(STUNEvenPortAttribute value) { setAttribute(STUNEvenPortAttribute.class, value); }
    /**
     * getBytes overwrites this attribute's _value with the computed CRC when encoding.
     */
    public void setFingerprint(STUNFingerprintAttribute value) { setAttribute(STUNFingerprintAttribute.class, value); }
    public void setIceControlled(STUNIceControlledAttribute value) { setAttribute(STUNIceControlledAttribute.class, value); }
    public void setIceControlling(STUNIceControllingAttribute value) { setAttribute(STUNIceControllingAttribute.class, value); }
    public STUNLifetimeAttribute getLifetime() { return (STUNLifetimeAttribute)getAttribute(STUNLifetimeAttribute.class); }
    public void setLifetime(STUNLifetimeAttribute value) { setAttribute(STUNLifetimeAttribute.class, value); }
    public STUNMappedAddressAttribute getMappedAddress() { return (STUNMappedAddressAttribute)getAttribute(STUNMappedAddressAttribute.class); }
    public void setMappedAddress(STUNMappedAddressAttribute value) { setAttribute(STUNMappedAddressAttribute.class, value); }
    public STUNMessageIntegrityAttribute getMessageIntegrity() { return (STUNMessageIntegrityAttribute)getAttribute(STUNMessageIntegrityAttribute.class); }
    /**
     * getBytes signs this attribute in place while encoding, so it has to be set before getBytes
     * is called.
     */
    public void setMessageIntegrity(STUNMessageIntegrityAttribute value) { setAttribute(STUNMessageIntegrityAttribute.class, value); }
    public STUNNonceAttribute getNonce() { return (STUNNonceAttribute)getAttribute(STUNNonceAttribute.class); }
    public void setNonce(STUNNonceAttribute value) { setAttribute(STUNNonceAttribute.class, value); }
    public STUNPriorityAttribute getPriority() { return (STUNPriorityAttribute)getAttribute(STUNPriorityAttribute.class); }
    public void setPriority(STUNPriorityAttribute value) { setAttribute(STUNPriorityAttribute.class, value); }
    public STUNRealmAttribute getRealm() { return (STUNRealmAttribute)getAttribute(STUNRealmAttribute.class); }
    public void setRealm(STUNRealmAttribute value) { setAttribute(STUNRealmAttribute.class, value); }
    public STUNRequestedTransportAttribute getRequestedTransport() { return (STUNRequestedTransportAttribute)getAttribute(STUNRequestedTransportAttribute.class); }
    public void setRequestedTransport(STUNRequestedTransportAttribute value) { setAttribute(STUNRequestedTransportAttribute.class, value); }
    public STUNReservationTokenAttribute getReservationToken() { return (STUNReservationTokenAttribute)getAttribute(STUNReservationTokenAttribute.class); }
    public void setReservationToken(STUNReservationTokenAttribute value) { setAttribute(STUNReservationTokenAttribute.class, value); }
    public STUNUseCandidateAttribute getUseCandidate() { return (STUNUseCandidateAttribute)getAttribute(STUNUseCandidateAttribute.class); }
    public void setUseCandidate(STUNUseCandidateAttribute value) { setAttribute(STUNUseCandidateAttribute.class, value); }
    public STUNUsernameAttribute getUsername() { return (STUNUsernameAttribute)getAttribute(STUNUsernameAttribute.class); }
    public void setUsername(STUNUsernameAttribute value) { setAttribute(STUNUsernameAttribute.class, value); }
    public STUNXorMappedAddressAttribute getXorMappedAddress() { return (STUNXorMappedAddressAttribute)getAttribute(STUNXorMappedAddressAttribute.class); }
    public void setXorMappedAddress(STUNXorMappedAddressAttribute value) { setAttribute(STUNXorMappedAddressAttribute.class, value); }
    public STUNXorPeerAddressAttribute getXorPeerAddress() { return (STUNXorPeerAddressAttribute)getAttribute(STUNXorPeerAddressAttribute.class); }
    public void setXorPeerAddress(STUNXorPeerAddressAttribute value) { setAttribute(STUNXorPeerAddressAttribute.class, value); }
    public STUNXorRelayedAddressAttribute getXorRelayedAddress() { return (STUNXorRelayedAddressAttribute)getAttribute(STUNXorRelayedAddressAttribute.class); }
    public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value) { setAttribute(STUNXorRelayedAddressAttribute.class, value); }
}
