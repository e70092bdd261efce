/*
 * Only fixes feedback format 2; the feedback bytes are kept raw by RTCPFeedbackPacket.
 */
package fm.icelink;

/**
 * A slice loss indication (RFC 4585 section 6.3.2): each feedback word holds the first lost
 * macroblock, the number lost and the picture id.
 */
public class RTCPSliPacket extends RTCPFeedbackPacket
{
    RTCPSliPacket()
    {
        super(2, 0);
    }
}
