/*
 * Base for the two kinds of media line: it stores the four "m=" fields and writes them back in
 * that order. parse reads a line and chooses the subclass from the transport protocol. The format
 * list is kept as one string, so each subclass decides how it is built.
 */
package fm.icelink;

import fm.ParseAssistant;
import fm.StringExtensions;

/**
 * The "m=" line of a media section (RFC 4566 section 5.14): "m=media port proto fmt ...".
 */
public abstract class SDPMedia
{
    private String _mediaType;
    private int _transportPort;
    private String _transportProtocol;
    private String _formatDescription;

    SDPMedia(String mediaType, int transportPort, String transportProtocol, String formatDescription)
    {
        _mediaType = mediaType;
        _transportPort = transportPort;
        _transportProtocol = transportProtocol;
        _formatDescription = formatDescription;
    }

    /**
     * A protocol naming SCTP gives an SDPSctpMedia, any other an SDPRtpAvpMedia. The port must be a
     * plain number.
     */
    static SDPMedia parse(String value)
    {
        // Fields must be separated by single spaces. Fewer than three fields throw on the parts
        // index, and a port that is not a number throws from the integer parse.
        String[] parts = StringExtensions.split(value, new char[] { ' ' });
        int port = ParseAssistant.parseIntegerValue(parts[1]);
        // The formats start after the three fields and their three spaces. For "audio 9 RTP/SAVPF
        // 111 0" this is 5+1+9+3 = 18, so the formats are "111 0". A line with no formats throws,
        // because the index then passes the end.
        String formats = value.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3);
        // The match is case-sensitive, so "UDP/DTLS/SCTP" gives SDPSctpMedia and "udp/dtls/sctp"
        // does not.
        if (StringExtensions.indexOf(parts[2], "SCTP") >= 0)
        {
            return new SDPSctpMedia(parts[0], port, parts[2], formats);
        }
        return new SDPRtpAvpMedia(parts[0], port, parts[2], formats);
    }

    public String getFormatDescription()
    {
        return _formatDescription;
    }

    public String getMediaType()
    {
        return _mediaType;
    }

    public int getTransportPort()
    {
        return _transportPort;
    }

    public String getTransportProtocol()
    {
        return _transportProtocol;
    }

    public void setTransportPort(int value)
    {
        _transportPort = value;
    }

    @Override
    public String toString()
    {
        return StringExtensions.format("m={0} {1} {2} {3}", _mediaType, _transportPort, _transportProtocol, _formatDescription);
    }
}
