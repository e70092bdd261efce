/*
 * Builds a new single-block RED packet. It copies an RTP header, replaces its payload type with
 * the RED type while keeping the marker bit, writes the block's payload type as a one-byte header,
 * and appends the block.
 */
package fm.icelink.webrtc;

/**
 * An RTP packet whose payload is one RED block (RFC 2198): the RTP header with the RED payload
 * type, a one-byte RED header holding the block's payload type, then the block.
 */
public class FecRedPacket
{
    private byte[] data;
    private int length;

    FecRedPacket(byte[] rtpHeader, int rtpHeaderLength, int redPayloadType, int blockPayloadType, byte[] block, int blockIndex, int blockLength)
    {
        // Example: a 12-byte header and a 200-byte block give 213 bytes.
        length = rtpHeaderLength + 1 + blockLength;
        data = new byte[length];
        System.arraycopy(rtpHeader, 0, data, 0, rtpHeaderLength);
        data[1] = (byte)((data[1] & 0x80) | redPayloadType);
        // F bit clear: this is the last (only) block
        data[rtpHeaderLength] = (byte)(blockPayloadType & 0x7F);
        System.arraycopy(block, blockIndex, data, rtpHeaderLength + 1, blockLength);
    }

    public byte[] getData()
    {
        return data;
    }

    public int getLength()
    {
        return length;
    }
}
