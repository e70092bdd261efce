/*
 * An RTP media line whose formats are payload type numbers. It can be built from numbers, joined
 * here into the format string, or from a format string already parsed. It also converts between
 * RtpMode and the profile name.
 */
package fm.icelink;

import fm.StringExtensions;

/**
 * An RTP media line; its formats are payload types: "m=audio 9 RTP/SAVPF 111 0".
 */
public class SDPRtpAvpMedia extends SDPMedia
{
    public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] payloadTypes)
    {
        super(mediaType, transportPort, transportProtocol, join(payloadTypes));
    }

    SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, String formatDescription)
    {
        super(mediaType, transportPort, transportProtocol, formatDescription);
    }

    private static String join(int[] payloadTypes)
    {
        // For example, {111, 0} becomes "111 0"; order is kept and duplicates are not removed.
        String[] parts = new String[payloadTypes.length];
        for (int i = 0; i < payloadTypes.length; i++)
        {
            parts[i] = Integer.toString(payloadTypes[i]);
        }
        return StringExtensions.join(" ", parts);
    }

    /**
     * RTP/AVP (RFC 3551) or RTP/AVPF with feedback (RFC 4585), as RTP/SAVP or RTP/SAVPF when
     * secure (RFC 3711, RFC 5124).
     */
    public static String fromRtpMode(RtpMode rtpMode, boolean secure)
    {
        // For example, Extended with secure gives "RTP/SAVPF", and Basic without secure gives
        // "RTP/AVP".
        return StringExtensions.concat(secure ? "RTP/SAVP" : "RTP/AVP", (rtpMode == RtpMode.Extended) ? "F" : StringExtensions.empty);
    }

    /**
     * Extended for any feedback profile (AVPF or SAVPF, also under UDP/TLS), Basic otherwise.
     */
    public static RtpMode toRtpMode(String transportProtocol)
    {
        // The test is a case-sensitive suffix match, so "UDP/TLS/RTP/SAVPF" gives Extended and
        // "RTP/SAVP" gives Basic.
        return transportProtocol.endsWith("AVPF") ? RtpMode.Extended : RtpMode.Basic;
    }
}
