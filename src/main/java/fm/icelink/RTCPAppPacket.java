/*
 * Checks only the minimum length when parsed. serialize writes nothing, so getBytes re-sends the
 * payload and first byte exactly as they were parsed.
 */
package fm.icelink;

/**
 * An application-defined packet (RFC 3550 section 6.7). Its subtype stays in the first byte, and
 * its SSRC, four-character name and data stay in the payload as received.
 */
public class RTCPAppPacket extends RTCPPacket
{
    RTCPAppPacket() { }

    @Override
    protected void deserialize()
    {
        if (getPayload().length < 8)
        {
            throw new IllegalArgumentException("An APP packet holds at least an SSRC and a name.");
        }
    }

    @Override
    protected void serialize()
    {
    }
}
