/*
 * Input record for FecContext.decode, filled by FecReceiver. It holds the raw bytes, whether they
 * are FEC or media, and the sequence number and SSRC used for ordering and for rebuilding headers.
 */
package fm.icelink.webrtc;

/**
 * A packet handed to FecContext.decode: a media packet, or an FEC packet with the sequence number
 * and SSRC of the RTP packet that carried it.
 */
public class FecReceivedPacket
{
    private FecRawPacket raw;
    private boolean isFec;
    private int sequenceNumber;
    private long synchronizationSource;

    public FecRawPacket getRaw()
    {
        return raw;
    }

    public void setRaw(FecRawPacket raw)
    {
        this.raw = raw;
    }

    public boolean getIsFec()
    {
        return isFec;
    }

    public void setIsFec(boolean isFec)
    {
        this.isFec = isFec;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber)
    {
        // Masked to 16 bits so FecContext compares in RTP sequence space; for example, 65537
        // becomes 1.
        this.sequenceNumber = sequenceNumber & 0xFFFF;
    }

    public long getSynchronizationSource()
    {
        return synchronizationSource;
    }

    public void setSynchronizationSource(long synchronizationSource)
    {
        // Masked to an unsigned 32-bit value, so a negative input is kept in its unsigned form.
        this.synchronizationSource = synchronizationSource & 0xFFFFFFFFL;
    }
}
