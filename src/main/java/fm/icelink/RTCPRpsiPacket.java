/*
 * Only fixes feedback format 3; the feedback bytes are kept raw by RTCPFeedbackPacket.
 */
package fm.icelink;

/**
 * A reference picture selection indication (RFC 4585 section 6.3.3): padding bits, payload type
 * and a native bit string naming the picture.
 */
public class RTCPRpsiPacket extends RTCPFeedbackPacket
{
    RTCPRpsiPacket()
    {
        super(3, 0);
    }
}
