/*
 * Only fixes feedback format 15; parsing and writing come from RTCPFeedbackPacket.
 */
package fm.icelink;

/**
 * Application layer feedback (RFC 4585 section 6.4): the feedback holds the application's own data.
 */
public class RTCPAfbPacket extends RTCPFeedbackPacket
{
    RTCPAfbPacket()
    {
        super(15, 0);
    }
}
