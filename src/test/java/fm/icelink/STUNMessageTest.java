/*
 * Checks the STUN codec against the RFC 5769 test vectors: it parses the sample request and
 * response, rebuilds the response and compares its header and address bytes, and makes sure
 * corrupt, unknown-attribute and truncated input is refused. bytes() turns the hex constants into
 * arrays, and KEY is the short-term key that every integrity check uses. The TCP-framing case
 * passes an IntegerHolder so that parseBytes also reports how many bytes one message took.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.BitAssistant;
import fm.IntegerHolder;

import org.junit.Test;

public class STUNMessageTest
{
    // RFC 5769 2.1 and 2.2, short-term credentials with this password.
    static final byte[] KEY = STUN.createShortTermKey("VOkJxbRl1RmTxUk/WvJxBt");
    /**
     * Both vectors share this transaction id, the parsed messages must echo it, and the encoder
     * needs it to XOR the mapped address.
     */
    static final byte[] TRANSACTION_ID = bytes("b7e7a701bc34d686fa87dfae");
    static final byte[] REQUEST = bytes("000100582112a442b7e7a701bc34d686fa87dfae"
        + "80220010" + "5354554e207465737420636c69656e74"
        + "00240004" + "6e0001ff" + "80290008" + "932ff9b151263b36"
        + "00060009" + "6576746a3a68367659202020"
        + "00080014" + "9aeaa70cbfd8cb56781ef2b5b2d3f249c1b571a2" + "80280004" + "e57a3bcf");
    static final byte[] RESPONSE = bytes("0101003c2112a442b7e7a701bc34d686fa87dfae"
        + "8022000b" + "7465737420766563746f7220"
        + "00200008" + "0001a147e112a643"
        + "00080014" + "2b91f599fd9e90c38c7489f92af9ba53f06be7d7" + "80280004" + "c07d4c96");

    /**
     * Each pair of hex digits becomes one byte, so a string of 2n characters gives n bytes; an odd
     * trailing digit is dropped, and a non-hex pair throws NumberFormatException.
     */
    static byte[] bytes(String hex)
    {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            // parseInt gives 0 to 255 and the cast wraps anything above 127, so "ff" becomes -1.
            result[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    @Test
    public void decodesTheRfc5769VectorsAndChecksIntegrityAndFingerprint()
    {
        STUNMessage request = STUNMessage.parseBytes(REQUEST);
        assertTrue(request instanceof STUNBindingRequest);
        assertArrayEquals(TRANSACTION_ID, request.getTransactionId());
        assertEquals("evtj:h6vY", request.getUsername().getValue());
        assertEquals(0x6e0001ffL, request.getPriority().getPriority());
        assertTrue(request.getMessageIntegrity().isValid(KEY));
        // The same bytes must fail under a key from another password, which shows the check
        // depends on the key.
        assertFalse(request.getMessageIntegrity().isValid(STUN.createShortTermKey("wrong")));

        STUNMessage response = STUNMessage.parseBytes(RESPONSE);
        assertTrue(response instanceof STUNBindingResponse);
        assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
        assertEquals("192.0.2.1", response.getXorMappedAddress().getIPAddress());
        assertEquals(32853, response.getXorMappedAddress().getPort());
        assertTrue(response.getMessageIntegrity().isValid(KEY));
    }

    @Test
    public void encodesLikeTheRfc5769Vectors()
    {
        // The same response, written by us: XOR-MAPPED-ADDRESS as in the vector (IPv4, and the
        // IPv6 one of RFC 5769 2.3), then integrity and fingerprint that a parse accepts.
        STUNBindingResponse response = new STUNBindingResponse(TRANSACTION_ID, true);
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute("192.0.2.1", 32853, TRANSACTION_ID));
        response.setMessageIntegrity(new STUNMessageIntegrityAttribute(KEY));
        response.setFingerprint(new STUNFingerprintAttribute());
        byte[] encoded = response.getBytes();
        // Bytes 2 and 3, the length field, are skipped because the encoding leaves out the
        // vector's software attribute; the type and the cookie plus transaction id must match.
        assertArrayEquals(BitAssistant.subArray(RESPONSE, 0, 2), BitAssistant.subArray(encoded, 0, 2));
        assertArrayEquals(BitAssistant.subArray(RESPONSE, 4, 16), BitAssistant.subArray(encoded, 4, 16));
        // Our 12-byte XOR-MAPPED-ADDRESS is written first, right after the 20-byte header, so
        // offset 20 of the encoding is compared with where the vector holds it.
        assertArrayEquals(BitAssistant.subArray(RESPONSE, 36, 12), BitAssistant.subArray(encoded, 20, 12));
        // The body length is three attributes with their 4-byte headers: 4+8 for the IPv4 address,
        // 4+20 for the integrity HMAC and 4+4 for the fingerprint, 44 in all.
        assertEquals(12 + 24 + 8, BitAssistant.toIntegerFromShortNetwork(encoded, 2));
        assertTrue(STUNMessage.parseBytes(encoded).getMessageIntegrity().isValid(KEY));
        // An IPv6 address is XORed with the cookie and the transaction id, so the constructor
        // takes the id.
        assertArrayEquals(bytes("002000140002a1470113a9faa5d3f179bc25f4b5bed2b9d9"),
            new STUNXorMappedAddressAttribute("2001:db8:1234:5678:11:2233:4455:6677", 32853, TRANSACTION_ID).getBytes());

        // Method and class bits of the TURN and TURN-TCP messages (RFC 5766 13, RFC 6062 6.1).
        assertEquals(0x0003, BitAssistant.toIntegerFromShortNetwork(new STUNAllocateRequest().getBytes(), 0));
        // 0x0113 is the Allocate method with both class bits set, so passing false encodes an
        // error response.
        assertEquals(0x0113, BitAssistant.toIntegerFromShortNetwork(new STUNAllocateResponse(TRANSACTION_ID, false).getBytes(), 0));
        assertEquals(0x0016, BitAssistant.toIntegerFromShortNetwork(new STUNSendIndication().getBytes(), 0));
        assertEquals(0x001C, BitAssistant.toIntegerFromShortNetwork(new STUNConnectionAttemptIndication().getBytes(), 0));
        assertTrue(STUNMessage.parseBytes(new STUNConnectionAttemptIndication().getBytes()) instanceof STUNConnectionAttemptIndication);
        assertArrayEquals(Crypto.getMd5Hash("user:realm:pass"), STUN.createLongTermKey("user", "realm", "pass"));
    }

    @Test
    public void parseRefusesBrokenOrIncompleteMessages()
    {
        byte[] corrupt = REQUEST.clone();
        corrupt[30]++;
        // After one byte of the body is changed, parseBytes returns null rather than a message or
        // an exception.
        assertNull(STUNMessage.parseBytes(corrupt));

        // An unknown comprehension-required attribute makes the message unreadable, an unknown
        // comprehension-optional one is skipped.
        STUNBindingRequest request = new STUNBindingRequest();
        request.setUsername(new STUNUsernameAttribute("a"));
        byte[] plain = request.getBytes();
        byte[] required = plain.clone();
        // With only USERNAME set, its type sits at offsets 20 and 21. Changing the low byte keeps
        // the type below 0x8000, the comprehension-required range, and the type is no longer
        // known.
        required[21] = 0x7F;
        assertNull(STUNMessage.parseBytes(required));
        byte[] optional = plain.clone();
        // A high byte of 0xFF sets bit 15, which marks the attribute comprehension-optional, so
        // the message still parses and simply has no username.
        optional[20] = (byte)0xFF;
        assertNotNull(STUNMessage.parseBytes(optional));
        assertNull(STUNMessage.parseBytes(optional).getUsername());

        // TCP framing: nothing until a whole message is there, then exactly one message's bytes.
        IntegerHolder parsed = new IntegerHolder(0);
        // A message one byte short gives null, so the bytes must wait for more.
        assertNull(STUNMessage.parseBytes(BitAssistant.subArray(REQUEST, 0, REQUEST.length - 1), parsed));
        byte[] two = new byte[REQUEST.length + plain.length];
        System.arraycopy(REQUEST, 0, two, 0, REQUEST.length);
        System.arraycopy(plain, 0, two, REQUEST.length, plain.length);
        // When a second message follows directly, only the first is returned, and parsed holds its
        // exact length, which is where the next one starts.
        assertTrue(STUNMessage.parseBytes(two, parsed) instanceof STUNBindingRequest);
        assertEquals(REQUEST.length, parsed.getValue());
    }
}
