/*
 * A flag attribute that keeps no fields of its own and passes only its name up.
 */
package fm.icelink;

/**
 * RTP and RTCP share one port (RFC 5761): "a=rtcp-mux".
 */
public class SDPRtcpMuxAttribute extends SDPAttribute
{
    public SDPRtcpMuxAttribute()
    {
        super("rtcp-mux", null);
    }
}
