/*
 * Fixed 1500-byte buffer with a separate logical length, shared by FEC encoding, decoding and RED
 * handling.
 */
package fm.icelink.webrtc;

/**
 * A packet in a buffer of the largest IP packet size (1500 bytes); bytes past the length are zero.
 */
public class FecRawPacket
{
    static final int maxLength = 1500;

    /**
     * Zero-filled on creation, which FecContext's XOR accumulation relies on.
     */
    private byte[] data = new byte[maxLength];
    private int length;

    public byte[] getData()
    {
        return data;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }
}
