/*
 * Wraps a pair of SRTP contexts behind packet-level calls. The constructor maps the mode onto two
 * settings, payload encryption on or off and a tag of 10 or 4 bytes, and each context derives its
 * six session values from a master key and salt. Outgoing RTP and RTCP are serialized and
 * protected by the local context. Incoming bytes are first classified by their header, then
 * authenticated and decrypted by the remote context and parsed. Each context keeps per-SSRC state
 * that its synchronized methods update: rollover counters, sequence numbers and SRTCP indexes.
 */
package fm.icelink;

import fm.BitAssistant;

import java.util.HashMap;

/**
 * Protects and unprotects the packets of a stream for its negotiated encryption mode: SRTP and
 * SRTCP (RFC 3711) with the AES-CM cipher (or the NULL cipher of the Null* modes) and
 * HMAC-SHA1 tags of 80 or 32 bits, keyed from the master keys and salts that SDES (a=crypto) or
 * DTLS-SRTP gave; the key derivation rate is 0. Mode Null carries packets in the clear. The
 * local key protects what is sent, the remote key unprotects what arrives.
 */
class Encryptor
{
    private EncryptionMode _encryptionMode;
    private Context _local;
    private Context _remote;

    public Encryptor(StreamProtocol protocol, EncryptionMode encryptionMode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt)
    {
        _encryptionMode = encryptionMode;
        // In Null mode both contexts stay null, and every encrypt and decrypt method passes bytes
        // through unchanged.
        if (encryptionMode != EncryptionMode.Null)
        {
            // Only Default and Aes128Weak encrypt; NullStrong and NullWeak still add tags to
            // packets.
            boolean encrypt = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak;
            // Default and NullStrong get 10-byte SRTP tags, while Aes128Weak and NullWeak get
            // 4-byte ones. SRTCP always uses 10.
            int tagLength = (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong) ? 10 : 4;
            _local = new Context(localKey, localSalt, encrypt, tagLength);
            _remote = new Context(remoteKey, remoteSalt, encrypt, tagLength);
        }
    }

    public EncryptionMode getEncryptionMode() { return _encryptionMode; }

    public byte[] encryptRTP(RTPPacket packet)
    {
        byte[] bytes = packet.getBytes();
        return _local == null ? bytes : _local.protectRTP(bytes);
    }

    public byte[] encryptRTCP(RTCPPacket[] packets)
    {
        byte[] bytes = RTCPPacket.getBytes(packets);
        return _local == null ? bytes : _local.protectRTCP(bytes);
    }

    /**
     * Null when the bytes are not RTP, which includes RTCP sharing the port (RFC 5761 section
     * 4). Throws when the authentication tag is wrong.
     */
    public RTPPacket decryptRTP(byte[] bytes)
    {
        // Not RTP when the bytes are shorter than the 12-byte fixed header, when the version bits
        // are not 2, or when the second byte is 192 to 223. For example, a sender report with
        // second byte 200 returns null here and is taken by decryptRTCP.
        if (bytes.length < 12 || (bytes[0] & 0xC0) != 0x80 || ((bytes[1] & 0xFF) >= 192 && (bytes[1] & 0xFF) <= 223))
        {
            return null;
        }
        return RTPPacket.parseBytes(_remote == null ? bytes : _remote.unprotectRTP(bytes));
    }

    /**
     * Null when the bytes are not RTCP; throws when the authentication tag is wrong.
     */
    public RTCPPacket[] decryptRTCP(byte[] bytes)
    {
        // The 8 bytes cover the RTCP header and sender SSRC. The accepted packet-type range is
        // exactly the one decryptRTP rejects, so each byte array is claimed by at most one of the
        // two methods.
        if (bytes.length < 8 || (bytes[1] & 0xFF) < 192 || (bytes[1] & 0xFF) > 223)
        {
            return null;
        }
        return RTCPPacket.parseBytes(_remote == null ? bytes : _remote.unprotectRTCP(bytes));
    }

    /**
     * SCTP that travels beside DTLS rather than in it is not protected by SRTP.
     */
    public SCTPPacket decryptSCTP(byte[] bytes) { return SCTPPacket.parseBytes(bytes); }

    /**
     * The session keys of one direction (RFC 3711 section 4.3) and the rollover counters and
     * SRTCP indexes of its sources.
     */
    static class Context
    {
        /**
         * Three session values for SRTP and three for SRTCP: a 16-byte cipher key, a 20-byte HMAC
         * key and a 14-byte salt each.
         */
        private byte[] _rtpKey, _rtpAuthKey, _rtpSalt, _rtcpKey, _rtcpAuthKey, _rtcpSalt;
        private boolean _encrypt;
        private int _tagLength;
        // Per source: the rollover counter and highest sequence number (RTP), and the last
        // SRTCP index sent.
        private HashMap<Long, long[]> _sources = new HashMap<Long, long[]>();

        public Context(byte[] masterKey, byte[] masterSalt, boolean encrypt, int tagLength)
        {
            _encrypt = encrypt;
            _tagLength = tagLength;
            // Labels 0 to 5 are, in order, SRTP encryption, authentication and salt, then the same
            // three for SRTCP (RFC 3711 section 4.3.2).
            _rtpKey = deriveKey(masterKey, masterSalt, 0, 16);
            _rtpAuthKey = deriveKey(masterKey, masterSalt, 1, 20);
            _rtpSalt = deriveKey(masterKey, masterSalt, 2, 14);
            _rtcpKey = deriveKey(masterKey, masterSalt, 3, 16);
            _rtcpAuthKey = deriveKey(masterKey, masterSalt, 4, 20);
            _rtcpSalt = deriveKey(masterKey, masterSalt, 5, 14);
        }

        /**
         * The AES-CM PRF with the label in the key_id, the master salt as its IV and r = 0.
         */
        static byte[] deriveKey(byte[] masterKey, byte[] masterSalt, int label, int length)
        {
            byte[] iv = new byte[16];
            // The 14-byte salt fills bytes 0 to 13, and the last two bytes stay zero as the block
            // counter. XOR of the label into byte 7 puts it where key_id = label * 2^48 lands
            // after the * 2^16 shift.
            BitAssistant.copy(masterSalt, 0, iv, 0, 14);
            iv[7] ^= (byte)label;
            // Trims the whole-block keystream to the requested length; for example, a 20-byte auth
            // key is cut from 32 generated bytes.
            return BitAssistant.subArray(keystream(masterKey, iv, length), 0, length);
        }

        /**
         * AES in counter mode from the given 16-byte block, rounded up to whole blocks.
         */
        static byte[] keystream(byte[] key, byte[] iv, int length)
        {
            // Rounds the length up to a multiple of 16: 14 gives 16, and 20 gives 32.
            return Crypto.generateAESKeystream(key, (length + 15) / 16 * 16, iv);
        }

        /**
         * The IV of RFC 3711 section 4.1.1: salt * 2^16 XOR SSRC * 2^64 XOR index * 2^16.
         */
        static byte[] iv(byte[] salt, long ssrc, long index)
        {
            byte[] iv = new byte[16];
            BitAssistant.copy(salt, 0, iv, 0, 14);
            // The SSRC lands in bytes 4 to 7, big-endian.
            for (int i = 0; i < 4; i++)
            {
                iv[4 + i] ^= (byte)(ssrc >> (24 - 8 * i));
            }
            // The low 48 bits of index go into bytes 8 to 13, and bytes 14 and 15 stay zero for
            // the counter. For SRTP the index is ROC * 2^16 + sequence number, so ROC 1 and
            // sequence 5 give 65541.
            for (int i = 0; i < 6; i++)
            {
                iv[8 + i] ^= (byte)(index >> (40 - 8 * i));
            }
            return iv;
        }

        private void crypt(byte[] key, byte[] salt, long ssrc, long index, byte[] bytes, int offset, int length)
        {
            // Nothing changes in the Null* modes or for an empty payload. XOR with the same
            // keystream both encrypts and decrypts, so protect and unprotect share this method.
            if (_encrypt && length > 0)
            {
                byte[] stream = keystream(key, iv(salt, ssrc, index), length);
                for (int i = 0; i < length; i++)
                {
                    bytes[offset + i] ^= stream[i];
                }
            }
        }

        private static byte[] tag(byte[] authKey, byte[] bytes, int length, byte[] suffix, int tagLength)
        {
            // HMAC-SHA1 over the first length bytes followed by suffix (the 4-byte ROC for SRTP,
            // nothing for SRTCP), truncated to tagLength.
            byte[] message = new byte[length + suffix.length];
            BitAssistant.copy(bytes, 0, message, 0, length);
            BitAssistant.copy(suffix, 0, message, length, suffix.length);
            return BitAssistant.subArray(Crypto.getHmacSha1(authKey, message), 0, tagLength);
        }

        private static int rtpHeaderLength(byte[] bytes)
        {
            // 12 fixed bytes plus 4 per CSRC. With the X bit set, add the 4-byte extension header
            // and 4 bytes per word its length field counts: CC 2 and an extension length of 3 give
            // 12 + 8 + 4 + 12 = 36.
            int length = 12 + 4 * (bytes[0] & 0x0F);
            if ((bytes[0] & 0x10) != 0)
            {
                length += 4 + 4 * BitAssistant.toIntegerFromShortNetwork(bytes, length + 2);
            }
            return length;
        }

        private long[] source(long ssrc)
        {
            long[] source = _sources.get(ssrc);
            if (source == null)
            {
                // A new source starts with ROC 0, no sequence number seen (-1) and SRTCP index 0;
                // entries are never removed.
                source = new long[] { 0, -1, 0 };
                _sources.put(ssrc, source);
            }
            return source;
        }

        public synchronized byte[] protectRTP(byte[] packet)
        {
            long ssrc = BitAssistant.toLongFromIntegerNetwork(packet, 8);
            int sequenceNumber = BitAssistant.toIntegerFromShortNetwork(packet, 2);
            long[] source = source(ssrc);
            // The sender's rollover counter goes up each time the sequence number wraps.
            if (source[1] >= 0 && sequenceNumber < source[1] && source[1] - sequenceNumber > 32768)
            {
                // A drop of more than half the sequence space counts as a wrap. Going from 65530
                // to 5 is a drop of 65525, so the ROC goes up; a small step back, such as a resent
                // packet, leaves it unchanged.
                source[0]++;
            }
            // Stores the latest sequence number sent, which need not be the highest.
            source[1] = sequenceNumber;
            long roc = source[0];
            // A new array with room for the tag, so the caller's packet is left unchanged.
            byte[] bytes = new byte[packet.length + _tagLength];
            BitAssistant.copy(packet, 0, bytes, 0, packet.length);
            int headerLength = rtpHeaderLength(packet);
            // Only the payload after the header is encrypted; the header stays readable.
            crypt(_rtpKey, _rtpSalt, ssrc, (roc << 16) | sequenceNumber, bytes, headerLength, packet.length - headerLength);
            // The tag covers the header and the encrypted payload plus the ROC; the ROC itself is
            // not sent and enters only through the tag.
            BitAssistant.copy(tag(_rtpAuthKey, bytes, packet.length, BitAssistant.getIntegerBytesFromLongNetwork(roc), _tagLength), 0, bytes, packet.length, _tagLength);
            return bytes;
        }

        public synchronized byte[] unprotectRTP(byte[] bytes)
        {
            int length = bytes.length - _tagLength;
            // Requires at least a 12-byte header once the tag is removed; shorter input throws.
            if (length < 12)
            {
                throw new RuntimeException("SRTP packet is too short.");
            }
            long ssrc = BitAssistant.toLongFromIntegerNetwork(bytes, 8);
            int sequenceNumber = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
            long[] source = source(ssrc);
            // The receiver guesses the rollover counter from the highest sequence number seen
            // (RFC 3711 section 3.3.1).
            long roc = source[0];
            if (source[1] >= 0)
            {
                // With highest seen 10 and 65530 arriving, the gap is over 32768, so the packet is
                // from before the last wrap and gets ROC - 1.
                if (source[1] < 32768 && sequenceNumber - source[1] > 32768)
                {
                    roc = source[0] - 1;
                }
                else if (source[1] >= 32768 && source[1] - 32768 > sequenceNumber)
                {
                    // With highest seen 65530 and 5 arriving, 65530 - 32768 = 32762 > 5, so a new
                    // wrap is assumed and the packet gets ROC + 1.
                    roc = source[0] + 1;
                }
            }
            // The tag is checked with the guessed ROC before anything is stored, so a packet that
            // fails authentication leaves the ROC and the highest sequence number unchanged.
            if (!BitAssistant.sequencesAreEqual(tag(_rtpAuthKey, bytes, length, BitAssistant.getIntegerBytesFromLongNetwork(roc), _tagLength), 0, bytes, length, _tagLength))
            {
                throw new RuntimeException("SRTP authentication failed.");
            }
            // Moves the state forward only for a newer packet. A late packet is decrypted with its
            // guessed ROC but does not move the highest sequence number back.
            if (source[1] < 0 || roc > source[0] || (roc == source[0] && sequenceNumber > source[1]))
            {
                source[0] = roc;
                source[1] = sequenceNumber;
            }
            // Removes the tag, then decrypts the payload in place in the result.
            byte[] packet = BitAssistant.subArray(bytes, 0, length);
            int headerLength = rtpHeaderLength(packet);
            crypt(_rtpKey, _rtpSalt, ssrc, (roc << 16) | sequenceNumber, packet, headerLength, length - headerLength);
            return packet;
        }

        /**
         * Encrypts after the first 8 bytes, appends the E flag with the 31-bit SRTCP index and
         * the 80-bit tag (RFC 3711 section 3.4).
         */
        public synchronized byte[] protectRTCP(byte[] packet)
        {
            // The sender SSRC sits in bytes 4 to 7 of the first RTCP packet.
            long ssrc = BitAssistant.toLongFromIntegerNetwork(packet, 4);
            long[] source = source(ssrc);
            long index = source[2];
            // A post-increment within 31 bits: this packet uses the stored index, and after
            // 0x7FFFFFFF the next one is 0.
            source[2] = (index + 1) & 0x7FFFFFFFL;
            // 14 extra bytes: 4 for the E flag and index, and 10 for the tag, whatever the mode's
            // SRTP tag length.
            byte[] bytes = new byte[packet.length + 14];
            BitAssistant.copy(packet, 0, bytes, 0, packet.length);
            crypt(_rtcpKey, _rtcpSalt, ssrc, index, bytes, 8, packet.length - 8);
            // E is set only when the payload was encrypted, so a Null* mode sends E = 0 and the
            // receiver skips decryption.
            BitAssistant.copy(BitAssistant.getIntegerBytesFromLongNetwork(index | (_encrypt ? 0x80000000L : 0)), 0, bytes, packet.length, 4);
            BitAssistant.copy(tag(_rtcpAuthKey, bytes, packet.length + 4, new byte[0], 10), 0, bytes, packet.length + 4, 10);
            return bytes;
        }

        public synchronized byte[] unprotectRTCP(byte[] bytes)
        {
            // At least the 8-byte header must remain after the index word and the tag are taken
            // off.
            int length = bytes.length - 14;
            if (length < 8)
            {
                throw new RuntimeException("SRTCP packet is too short.");
            }
            // The tag covers the packet and the index word, and nothing is decrypted until it
            // matches.
            if (!BitAssistant.sequencesAreEqual(tag(_rtcpAuthKey, bytes, length + 4, new byte[0], 10), 0, bytes, length + 4, 10))
            {
                throw new RuntimeException("SRTCP authentication failed.");
            }
            long word = BitAssistant.toLongFromIntegerNetwork(bytes, length);
            byte[] packet = BitAssistant.subArray(bytes, 0, length);
            // Decrypts only when the sender set E. crypt gets the index carried in the packet,
            // with the E bit masked off.
            if ((word & 0x80000000L) != 0)
            {
                crypt(_rtcpKey, _rtcpSalt, BitAssistant.toLongFromIntegerNetwork(bytes, 4), word & 0x7FFFFFFFL, packet, 8, length - 8);
            }
            return packet;
        }
    }
}
