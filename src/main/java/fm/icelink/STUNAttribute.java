/*
 * Encodes and decodes the type-length-value attributes of STUN messages, and keeps the shared
 * registry that links each attribute class to its two type bytes and a factory. The static block
 * fills the registry once. On decoding, parseBytes reads the header, and createAttribute scans the
 * registry for matching type bytes and calls that factory. The factory hands the value bytes, plus
 * the message bytes or transaction id where needed, to one subclass's fromValueBytes. On encoding,
 * getBytes looks up the type bytes by class and writes the header, the value and zero padding.
 * Every registry read and write locks the same object.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;
import java.util.Set;

/**
 * Subclasses supply only their value bytes. The header and padding come from getBytes, and the
 * type bytes come from the registration of the subclass or of its nearest registered superclass.
 */
abstract class STUNAttribute
{
    /**
     * Maps a class's full name to its STUNAttributeRegistration. Because it is keyed by name,
     * registering the same class again replaces its entry rather than adding a second one.
     */
    private static HashMap _registeredAttributes = new HashMap();
    /**
     * Guards every access to the registry; the factories called from createAttribute also run
     * while it is held.
     */
    private static Object _registeredAttributesLock = new Object();

    /**
     * The map and lock above come earlier in the text, so they are initialized before this block
     * runs. The blank-address fields further down have no initializers, so the values set here are
     * not reset when their declarations are reached; adding an initializer to them would overwrite
     * these values.
     */
    static
    {
    	STUNAttribute.setBlankIPv4AddressBytes(new byte[] { 0, 0, 0, 0 });
	    STUNAttribute.setBlankIPv4Address("0.0.0.0");
	    STUNAttribute.setBlankIPv6AddressBytes(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	    STUNAttribute.setBlankIPv6Address("0:0:0:0:0:0:0:0");

	    // The boolean sets the first type byte (0x00 when true, 0x80 when false) and the byte
	    // argument is the second. So one second byte can be used twice without colliding:
	    // IceControlling with false and 42 gives {0x80, 42}, while ConnectionId with true and 42
	    // gives {0x00, 42}. The same holds for 34 with Software and ReservationToken.
	    STUNAttribute.registerAttribute(STUNAlternateServerAttribute.class, false, (byte)35, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNAlternateServerAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNErrorCodeAttribute.class, true, (byte)9, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNErrorCodeAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNFingerprintAttribute.class, false, (byte)40, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNFingerprintAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNMappedAddressAttribute.class, true, (byte)1, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNMappedAddressAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNMessageIntegrityAttribute.class, true, (byte)8, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNMessageIntegrityAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNNonceAttribute.class, true, (byte)21, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNNonceAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNRealmAttribute.class, true, (byte)20, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNRealmAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNSoftwareAttribute.class, false, (byte)34, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNSoftwareAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNUnknownAttributesAttribute.class, true, (byte)10, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNUnknownAttributesAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNUsernameAttribute.class, true, (byte)6, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNUsernameAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNXorMappedAddressAttribute.class, true, (byte)32, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNXorMappedAddressAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNIceControlledAttribute.class, false, (byte)41, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNIceControlledAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNIceControllingAttribute.class, false, (byte)42, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNIceControllingAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNPriorityAttribute.class, true, (byte)36, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNPriorityAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNUseCandidateAttribute.class, true, (byte)37, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNUseCandidateAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNChannelNumberAttribute.class, true, (byte)12, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNChannelNumberAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNConnectionIdAttribute.class, true, (byte)42, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNConnectionIdAttribute(creationArgs); }});
	    STUNAttribute.registerAttribute(STUNDataAttribute.class, true, (byte)19, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNDataAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNDontFragmentAttribute.class, true, (byte)26, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNDontFragmentAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNEvenPortAttribute.class, true, (byte)24, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNEvenPortAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNLifetimeAttribute.class, true, (byte)13, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNLifetimeAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNRequestedTransportAttribute.class, true, (byte)25, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNRequestedTransportAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNReservationTokenAttribute.class, true, (byte)34, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNReservationTokenAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNXorPeerAddressAttribute.class, true, (byte)18, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNXorPeerAddressAttribute(creationArgs); }});
        STUNAttribute.registerAttribute(STUNXorRelayedAddressAttribute.class, true, (byte)22, new STUNAttributeCreationDelegate() { public STUNAttribute invoke(STUNAttributeCreationArgs creationArgs) { return STUNAttribute.createSTUNXorRelayedAddressAttribute(creationArgs); }});
    }
    
    /**
     * Returns what the factory of the first registration whose two type bytes equal (bytes1,
     * bytes2) produces, or null when none match. The scan is linear over all registrations. If two
     * registrations ever shared type bytes, which one won would depend on HashMap iteration order.
     */
    public static STUNAttribute createAttribute(byte bytes1, byte bytes2, byte[] value, byte[] messageBytes, byte[] messageTransactionId)
    {
    	synchronized (_registeredAttributesLock)
    	{
	    	byte[] typeBytes = new byte[] { bytes1, bytes2 };
	
	    	for (String key : (Set<String>)HashMapExtensions.getKeys(STUNAttribute._registeredAttributes))
	    	{
	    	    STUNAttributeRegistration regAtt = (STUNAttributeRegistration)HashMapExtensions.getItem(STUNAttribute._registeredAttributes).get(key);
	    	    if (BitAssistant.sequencesAreEqual(regAtt.getTypeBytes(), typeBytes))
	    	    {
	    	        return regAtt.getCreationDelegate().invoke(new STUNAttributeCreationArgs(value, messageBytes, messageTransactionId));
	    	    }
	    	}
	    	return null;
    	}
    }
	/**
	 * Each factory below adapts the creation arguments to one subclass's fromValueBytes; most need
	 * only the value bytes.
	 */
	static STUNAttribute createSTUNAlternateServerAttribute(STUNAttributeCreationArgs creationArgs)
	{
		return STUNAlternateServerAttribute.fromValueBytes(creationArgs.getValueBytes());
	}

	static STUNAttribute createSTUNChannelNumberAttribute(STUNAttributeCreationArgs creationArgs)
	{
		return STUNChannelNumberAttribute.fromValueBytes(creationArgs.getValueBytes());
	}

	static STUNAttribute createSTUNConnectionIdAttribute(STUNAttributeCreationArgs creationArgs)
	{
		return STUNConnectionIdAttribute.fromValueBytes(creationArgs.getValueBytes());
	}

	static STUNAttribute createSTUNDataAttribute(STUNAttributeCreationArgs creationArgs)
	{
		return STUNDataAttribute.fromValueBytes(creationArgs.getValueBytes());
	}

    static STUNAttribute createSTUNDontFragmentAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNDontFragmentAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNErrorCodeAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNErrorCodeAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNEvenPortAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNEvenPortAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    /**
     * The fingerprint also receives the whole message bytes, as does message integrity further
     * down.
     */
    static STUNAttribute createSTUNFingerprintAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNFingerprintAttribute.fromValueBytes(creationArgs.getValueBytes(), creationArgs.getMessageBytes());
    }

    static STUNAttribute createSTUNIceControlledAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNIceControlledAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNIceControllingAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNIceControllingAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNLifetimeAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNLifetimeAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNMappedAddressAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNMappedAddressAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNMessageIntegrityAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNMessageIntegrityAttribute.fromValueBytes(creationArgs.getValueBytes(), creationArgs.getMessageBytes());
    }

    static STUNAttribute createSTUNNonceAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNNonceAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNPriorityAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNPriorityAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNRealmAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNRealmAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNRequestedTransportAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNRequestedTransportAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNReservationTokenAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNReservationTokenAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNSoftwareAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNSoftwareAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNUnknownAttributesAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNUnknownAttributesAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNUseCandidateAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNUseCandidateAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    static STUNAttribute createSTUNUsernameAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNUsernameAttribute.fromValueBytes(creationArgs.getValueBytes());
    }

    /**
     * The three XOR address factories also receive the message transaction id, the same input
     * xorIPAddress uses for bytes beyond the magic cookie.
     */
    static STUNAttribute createSTUNXorMappedAddressAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNXorMappedAddressAttribute.fromValueBytes(creationArgs.getValueBytes(), creationArgs.getTransactionId());
    }

    static STUNAttribute createSTUNXorPeerAddressAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNXorPeerAddressAttribute.fromValueBytes(creationArgs.getValueBytes(), creationArgs.getTransactionId());
    }

    static STUNAttribute createSTUNXorRelayedAddressAttribute(STUNAttributeCreationArgs creationArgs)
    {
        return STUNXorRelayedAddressAttribute.fromValueBytes(creationArgs.getValueBytes(), creationArgs.getTransactionId());
    }

    /**
     * All-zero IPv4 and IPv6 addresses, as text and as bytes, are set once by the static block and
     * read by subclasses. The getters return the stored arrays themselves, not copies, so callers
     * must not write into them.
     */
    private static String _blankIPv4Address;
    protected static String getBlankIPv4Address()
    {
    	return _blankIPv4Address;
    }
    private static void setBlankIPv4Address(String value)
    {
    	_blankIPv4Address = value;
    }
    
    private static byte[] _blankIPv4AddressBytes;
    protected static byte[] getBlankIPv4AddressBytes()
    {
    	return _blankIPv4AddressBytes;
    }
    private static void setBlankIPv4AddressBytes(byte[] value)
    {
    	_blankIPv4AddressBytes = value;
    }
    
    private static String _blankIPv6Address;
    protected static String getBlankIPv6Address()
    {
    	return _blankIPv6Address;
    }
    private static void setBlankIPv6Address(String value)
    {
    	_blankIPv6Address = value;
    }
    
    private static byte[] _blankIPv6AddressBytes;
    protected static byte[] getBlankIPv6AddressBytes()
    {
    	return _blankIPv6AddressBytes;
    }
    private static void setBlankIPv6AddressBytes(byte[] value)
    {
    	_blankIPv6AddressBytes = value;
    }

    /**
     * Holds the value only, without header or padding. It may be null, which getBytes encodes as
     * length 0.
     */
    abstract byte[] getValueBytes();
    
    protected STUNAttribute()
    {
    }

    /**
     * Builds the wire form: two type bytes, a two-byte network-order length of the unpadded value,
     * the value, then zeros up to the next multiple of 4. For a 5-byte value, 4 header bytes plus
     * 5 makes 9, three zeros bring it to 12, and the length field holds 5. A null value yields
     * just the 4-byte header with length 0.
     */
    public byte[] getBytes()
    {
        ByteCollection bytes = new ByteCollection();

        byte[] valueBytes = getValueBytes();

        byte[] typeBytes = STUNAttribute.getTypeBytes(this.getClass());
        // A class with no registration, on itself or on any superclass, cannot be encoded. The
        // exception goes through rethrow so this method need not declare it.
        if (typeBytes == null)
        {
            throw STUNAttribute.rethrow(new Exception("Attribute type unknown. See STUNAttribute.RegisterAttribute to register the attribute type."));
        }

        bytes.addRange(typeBytes);
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork((valueBytes != null) ? ArrayExtensions.getLength(valueBytes) : 0));

        if (valueBytes != null)
        {
            bytes.addRange(valueBytes);

            // Pad to 4 bytes.
            while ((bytes.getCount() % 4) > 0)
            {
                bytes.add((byte)0);
            }
        }

        return bytes.toArray();
    }
    
    /**
     * Reads the length field of an attribute header. It returns -1 for fewer than 4 bytes;
     * otherwise it reads bytes 2 and 3 in network order as a signed short, so a field of 0x8000 or
     * more comes out negative.
     */
    static short getLength(byte[] value)
    {
    	return (ArrayExtensions.getLength(value) < 4) ? (short)-1 : BitAssistant.toShortNetwork(value, 2);
    }
    
    /**
     * Finds the type bytes for a class, falling back to each superclass in turn, so a subclass of
     * a registered class encodes with its parent's type. It returns null once the chain passes
     * Object. Only the map lookup holds the lock; the recursion runs after the lock is released.
     */
    public static byte[] getTypeBytes(Class type)
    {
    	synchronized (_registeredAttributesLock)
    	{
	    	boolean success = false;
	    	STUNAttributeRegistration regAtt = null;
	    		
	    	// Holder serves as an out-parameter for tryGetValue; regAtt is only used after success
	    	// is known.
	    	Holder regAttHolder = new Holder(regAtt);
	    	success = HashMapExtensions.tryGetValue(STUNAttribute._registeredAttributes, type.getName(), regAttHolder);
	    	regAtt = (STUNAttributeRegistration)regAttHolder.getValue();
	    	
	    	if (success)
	    	{
	    	    return regAtt.getTypeBytes();
	    	}
    	}

        Class baseType = type.getSuperclass();
        if (baseType != null)
        {
        	return STUNAttribute.getTypeBytes(baseType);
        }
        return null;
    }

    /**
     * Decodes one attribute from the start of bytes. It returns null for null input, fewer than 4
     * bytes, a length larger than what follows the header, or unregistered type bytes. Bytes past
     * the declared length, such as padding or later data, are ignored: for 12 bytes with length 5,
     * the value is bytes 4 to 8.
     */
    public static STUNAttribute parseBytes(byte[] bytes, byte[] messageBytes, byte[] messageTransactionId)
    {
        if (bytes == null || ArrayExtensions.getLength(bytes) < 4)
        {
            return null;
        }
        byte[] typeBytes = BitAssistant.subArray(bytes, 0, 2);
        int length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
        if (length < 0 || length > ArrayExtensions.getLength(bytes) - 4)
        {
            return null;
        }
        byte[] valueBytes = BitAssistant.subArray(bytes, 4, length);
        STUNAttribute attribute = STUNAttribute.createAttribute(typeBytes[0], typeBytes[1], valueBytes, messageBytes, messageTransactionId);
        return (attribute != null) ? attribute : null;
    }

    /**
     * Adds or replaces the registration for a class under its name. The first type byte carries
     * only the comprehension flag, so within each flag group the second byte alone tells types
     * apart.
     */
    static void registerAttribute(Class type, boolean comprehensionRequired, byte bytes2, STUNAttributeCreationDelegate creationDelegate)
    {
    	synchronized (_registeredAttributesLock)
    	{
	        byte bytes1;
	        if (comprehensionRequired)
	        {
	            bytes1 = 0b00000000;
	        }
	        else
	        {
	            bytes1 = (byte)0b10000000;
	        }
	
	        byte[] typeBytes = new byte[] { bytes1, bytes2 };
	
	        HashMapExtensions.getItem(STUNAttribute._registeredAttributes).put(type.getName(), new STUNAttributeRegistration(typeBytes, creationDelegate));
    	}
    }

    /**
     * Returns what HashMapExtensions.remove reports for the class name. Afterwards, getTypeBytes
     * for that class falls back to its superclasses or returns null, and getBytes then throws.
     */
    static boolean unregisterAttribute(Class type)
    {
    	synchronized (_registeredAttributesLock)
    	{
    		return HashMapExtensions.remove(STUNAttribute._registeredAttributes, type.getName());
    	}
    }

    /**
     * XORs an address in place. The leading bytes, as many as the magic cookie has, are XORed with
     * the cookie; if the address is longer, the next bytes are XORed with the transaction id. XOR
     * is its own inverse, so the same call both encodes and decodes. An address shorter than the
     * cookie, or longer but shorter than the cookie plus the transaction id, makes the loops index
     * past its end.
     */
    static void xorIPAddress(byte[] ipAddressBytes, byte[] messageTransactionId)
    {
        // The leading bytes are always xored with the magic cookie.
            for (int x = 0; x < ArrayExtensions.getLength(STUNMessage.getMagicCookie()); x++)
            {
                ipAddressBytes[x] = (byte)(ipAddressBytes[x] ^ STUNMessage.getMagicCookie()[x]);
            }

        // Any bytes beyond the magic cookie are xored with the transaction id.
        if (ArrayExtensions.getLength(ipAddressBytes) > ArrayExtensions.getLength(STUNMessage.getMagicCookie()))
        {
        	for (int x = 0; x < ArrayExtensions.getLength(messageTransactionId); x++)
        	{
        	    ipAddressBytes[ArrayExtensions.getLength(STUNMessage.getMagicCookie()) + x] = (byte)(ipAddressBytes[ArrayExtensions.getLength(STUNMessage.getMagicCookie()) + x] ^ messageTransactionId[x]);
        	}
        }
    }

    /**
     * XORs the port in place with the cookie's leading bytes, one per port byte, so portBytes must
     * not be longer than the cookie. Applying it twice restores the original.
     */
    static void xorPort(byte[] portBytes, byte[] ipAddressBytes)
    {
    	// The port is xored with the leading bytes of the magic cookie.
        for (int x = 0; x < ArrayExtensions.getLength(portBytes); x++)
        {
            portBytes[x] = (byte)(portBytes[x] ^ STUNMessage.getMagicCookie()[x]);
        }
    }

    // Throws the given exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased, so the original exception is thrown unchanged. At the call
        // site T is inferred as RuntimeException, and the return type lets callers write throw so
        // the compiler sees the path end.
        throw (T)thrown;
    }

}
