/*
 * Entry in FecContext's recovered list. It pairs a buffer with its sequence number and a returned
 * flag that FecReceiver sets once the packet is delivered.
 */
package fm.icelink.webrtc;

/**
 * A media packet in FecContext's recovered list: one that arrived, or one rebuilt from FEC.
 */
public class FecRecoveredPacket
{
    private FecRawPacket raw;
    /**
     * Package-visible so FecContext can set it while rebuilding.
     */
    int sequenceNumber;
    // true once the packet has been passed on (received media packets are passed on at once)
    boolean returned;

    FecRecoveredPacket(FecRawPacket raw, int sequenceNumber, boolean returned)
    {
        this.raw = raw;
        this.sequenceNumber = sequenceNumber;
        this.returned = returned;
    }

    public FecRawPacket getRaw()
    {
        return raw;
    }
}
