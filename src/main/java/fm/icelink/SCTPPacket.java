/*
 * Serializes and parses whole SCTP packets. getBytes writes the 12-byte common header with a zero
 * checksum and appends the bytes of each chunk. It then computes the CRC32c over the result and
 * writes it into bytes 8 to 11. parseBytes checks the checksum the same way, then walks the chunks
 * and passes each one to SCTPChunk.parseBytes.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

/**
 * An SCTP packet (RFC 4960 section 3): source and destination ports, verification tag and the
 * CRC32c checksum (appendix B) over the packet, then the chunks.
 */
class SCTPPacket
{
    private int _sourcePort;
    private int _destinationPort;
    private long _verificationTag;
    private SCTPChunk[] _chunks;

    public SCTPPacket(int sourcePort, int destinationPort, long verificationTag, SCTPChunk[] chunks)
    {
        _sourcePort = sourcePort;
        _destinationPort = destinationPort;
        _verificationTag = verificationTag;
        _chunks = chunks;
    }

    public int getSourcePort() { return _sourcePort; }
    public int getDestinationPort() { return _destinationPort; }
    public long getVerificationTag() { return _verificationTag; }
    public SCTPChunk[] getChunks() { return _chunks; }

    public byte[] getBytes()
    {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_sourcePort));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_destinationPort));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_verificationTag));
        // The checksum field must be zero while the CRC is computed, which matches how parseBytes
        // zeroes it before checking.
        bytes.addRange(new byte[4]);
        for (SCTPChunk chunk : _chunks)
        {
            bytes.addRange(chunk.getBytes());
        }
        byte[] packet = bytes.toArray();
        // The checksum goes out least significant byte first (RFC 4960 appendix B).
        long crc = CRC32c.compute(packet);
        for (int i = 0; i < 4; i++)
        {
            // Byte i takes bits 8i to 8i+7, so a CRC of 0x11223344 is written as 44 33 22 11.
            packet[8 + i] = (byte)(crc >> (8 * i));
        }
        return packet;
    }

    /**
     * Null when the packet is short, its checksum is wrong or a chunk length runs past the end;
     * chunks of unknown types, and chunks that cannot be read, are skipped.
     */
    public static SCTPPacket parseBytes(byte[] bytes)
    {
        if (bytes == null || bytes.length < 12)
        {
            return null;
        }
        // Working on a copy lets the checksum bytes be zeroed without changing the caller's array.
        byte[] copy = bytes.clone();
        long crc = 0;
        for (int i = 0; i < 4; i++)
        {
            crc |= (long)(copy[8 + i] & 0xFF) << (8 * i);
            copy[8 + i] = 0;
        }
        if (crc != CRC32c.compute(copy))
        {
            return null;
        }
        ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();
        int offset = 12;
        while (offset + 4 <= bytes.length)
        {
            int length = BitAssistant.toIntegerFromShortNetwork(bytes, offset + 2);
            if (length < 4 || offset + length > bytes.length)
            {
                return null;
            }
            // The chunk parser gets the packet cut off at this chunk's end, together with the
            // chunk's offset, so the bytes of later chunks are not in its input.
            SCTPChunk chunk = SCTPChunk.parseBytes(BitAssistant.subArray(bytes, 0, offset + length), offset);
            if (chunk != null)
            {
                chunks.add(chunk);
            }
            // The step rounds up over padding, so a chunk of length 17 moves the offset by 20; the
            // loop ends once fewer than 4 bytes remain.
            offset += (length + 3) & ~3;
        }
        return new SCTPPacket(BitAssistant.toIntegerFromShortNetwork(bytes, 0), BitAssistant.toIntegerFromShortNetwork(bytes, 2),
            BitAssistant.toLongFromIntegerNetwork(bytes, 4), chunks.toArray(new SCTPChunk[0]));
    }
}
