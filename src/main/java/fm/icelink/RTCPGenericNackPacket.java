/*
 * Only fixes feedback format 1; its packet type 205 comes from RTCPPacket.getPacketType.
 */
package fm.icelink;

/**
 * A generic NACK (RFC 4585 section 6.2.1, transport feedback): each feedback word holds a lost
 * packet id and a bitmask of the 16 packets after it.
 */
public class RTCPGenericNackPacket extends RTCPFeedbackPacket
{
    RTCPGenericNackPacket()
    {
        super(1, 0);
    }
}
