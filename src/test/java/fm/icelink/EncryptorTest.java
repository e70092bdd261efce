/*
 * Checks the SRTP Encryptor two ways. The first test compares its AES counter-mode keystream with
 * fixed vectors, then rebuilds a protected packet by hand with the JCE's AES/CTR and HmacSHA1 and
 * requires the Encryptor's output to match it byte for byte. The second test pairs two Encryptors
 * with crossed local and remote keys and sends RTP and RTCP through them in three modes, covering
 * sequence wrap, cross-protocol input and a tampered packet. packet builds the one RTP header that
 * both tests use, and hex turns the vector strings into bytes.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fm.BitAssistant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptorTest
{
    /**
     * Two hex digits per byte; an odd-length string silently drops its last digit, and a non-hex
     * digit throws NumberFormatException.
     */
    private static byte[] hex(String s)
    {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Payload type, timestamp and SSRC are fixed, so packets differ only in sequence number and
     * payload; the SSRC also goes into the hand-built IV below.
     */
    private static RTPPacket packet(int sequenceNumber, byte[] payload)
    {
        RTPPacket packet = new RTPPacket(payload);
        packet.setPayloadType((byte)96);
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(3000);
        packet.setSynchronizationSource(0xDEADBEEFL);
        return packet;
    }

    /**
     * RFC 3711 appendix B.2 (the AES-CM keystream) and B.3 (the session keys from a master key
     * and salt): a packet protected in the default mode is its header, the payload XOR the
     * keystream under the B.3 cipher key and salt, and HMAC-SHA1 under the B.3 auth key over
     * both and the rollover counter, cut to 80 bits.
     */
    @Test
    public void srtpMatchesRfc3711Vectors() throws Exception
    {
        // Asks for 48 bytes, three AES blocks, of keystream and compares them whole.
        assertArrayEquals(hex("E03EAD0935C95E80E166B16DD92B4EB4D23513162B02D0F72A43A2FE4A5F97AB41E95B3BB0A2E8DD477901E4FCA894C0"),
            Crypto.generateAESKeystream(hex("2B96DC16D895EAC5D16AA9E46EF442DD"), 48, hex("F093D4441C2B1448622370ABFE63A45D")));

        byte[] masterKey = hex("E1D1A04BBDFB00F95C07463AF37BB78B");
        byte[] masterSalt = hex("0EC675AD498AFEEBB6960B3AABE6");
        byte[] cipherKey = hex("C61E7A93744F39EE10734AFE3FF7A087");
        byte[] cipherSalt = hex("30CBBC08863D8C85D49DB34A9AE1");
        byte[] authKey = hex("CEE518CD1F5209C74600F8D3EB46D8F445A83CD5");

        byte[] payload = new byte[40];
        for (int i = 0; i < payload.length; i++)
        {
            payload[i] = (byte)i;
        }
        RTPPacket packet = packet(7, payload);
        byte[] clear = packet.getBytes();
        // The same key and salt are passed in both positions, so the output does not depend on
        // which pair the Encryptor uses for sending.
        byte[] secure = new Encryptor(StreamProtocol.Rtp, EncryptionMode.Default, masterKey, masterSalt, masterKey, masterSalt).encryptRTP(packet);

        // The IV is the 14-byte session salt at the top of a 16-byte block, XORed with the SSRC in
        // bytes 4 to 7 and with the packet index shifted left 16 bits; with sequence 7 and
        // rollover 0 the index is 7, which lands in byte 13 and leaves the last two bytes for the
        // block counter.
        byte[] iv = new byte[16];
        System.arraycopy(cipherSalt, 0, iv, 0, 14);
        byte[] ssrc = BitAssistant.getIntegerBytesFromLongNetwork(0xDEADBEEFL);
        for (int i = 0; i < 4; i++)
        {
            iv[4 + i] ^= ssrc[i];
        }
        iv[13] ^= 7;
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(cipherKey, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        // Expected layout: the 12-byte header unchanged, the payload encrypted in place, then a
        // 10-byte (80-bit) tag.
        byte[] expected = new byte[clear.length + 10];
        System.arraycopy(clear, 0, expected, 0, 12);
        System.arraycopy(aes.doFinal(payload), 0, expected, 12, payload.length);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
        // The tag covers the header and the encrypted payload, then the 4-byte rollover counter,
        // which is zero for this packet and is why new byte[4] is fed to doFinal.
        mac.update(expected, 0, clear.length);
        System.arraycopy(mac.doFinal(new byte[4]), 0, expected, clear.length, 10);
        assertArrayEquals(expected, secure);
    }

    /**
     * SDES keys of two sides: what one protects the other unprotects, in both tag lengths and
     * for RTCP; a packet changed on the way fails authentication and RTCP is not taken as RTP.
     */
    @Test
    public void protectedPacketsRoundTripAndTamperingIsDropped()
    {
        // Each Encryptor gets its own key and salt first and the peer's second, so only b can read
        // what a protects, and the other way round.
        byte[] keyA = Crypto.secureRandom(16), saltA = Crypto.secureRandom(14), keyB = Crypto.secureRandom(16), saltB = Crypto.secureRandom(14);
        for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong })
        {
            Encryptor a = new Encryptor(StreamProtocol.Rtp, mode, keyA, saltA, keyB, saltB);
            Encryptor b = new Encryptor(StreamProtocol.Rtp, mode, keyB, saltB, keyA, saltA);
            byte[] payload = "hello over srtp".getBytes();
            // 65535 is the last sequence number before the wrap, which sets up the packet numbered
            // 0 that follows.
            byte[] secure = a.encryptRTP(packet(65535, payload));
            // In NullStrong the payload goes out unencrypted and only authenticated, so the text
            // must show through; in the other two modes it must not.
            assertEquals(mode != EncryptionMode.NullStrong, !new String(secure).contains("hello"));
            assertArrayEquals(payload, b.decryptRTP(secure).getPayload());
            // After the sequence number wraps, the rollover counter moves on both sides.
            assertArrayEquals(payload, b.decryptRTP(a.encryptRTP(packet(0, payload))).getPayload());

            RTCPPacket[] report = RTCPPacket.parseBytes(hex("80C90001DEADBEEF"));
            byte[] secureReport = b.encryptRTCP(report);
            // Protected RTCP handed to the RTP path gives null rather than an exception.
            assertNull(a.decryptRTP(secureReport));
            assertArrayEquals(RTCPPacket.getBytes(report), RTCPPacket.getBytes(a.decryptRTCP(secureReport)));

            secure = a.encryptRTP(packet(1, payload));
            // Flips the low bit of the third payload byte, just past the 12-byte header, so the
            // tag no longer matches; any RuntimeException counts as a rejection.
            secure[14] ^= 1;
            try
            {
                b.decryptRTP(secure);
                fail("tampered packet accepted in " + mode);
            }
            catch (RuntimeException expected)
            {
            }
        }
    }
}
