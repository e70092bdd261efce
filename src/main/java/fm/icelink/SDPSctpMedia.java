/*
 * An SCTP data line whose format field is the SCTP protocol name. SDPMedia.parse picks this class
 * for any transport protocol containing "SCTP".
 */
package fm.icelink;

/**
 * An SCTP data line (RFC 8841); its format is the SCTP protocol: "m=application 9 UDP/DTLS/SCTP
 * webrtc-datachannel".
 */
public class SDPSctpMedia extends SDPMedia
{
    public SDPSctpMedia(String mediaType, int transportPort, String transportProtocol, String sctpProtocol)
    {
        super(mediaType, transportPort, transportProtocol, sctpProtocol);
    }

    public static String getDtlsSctpTransportProtocol()
    {
        return "UDP/DTLS/SCTP";
    }
}
