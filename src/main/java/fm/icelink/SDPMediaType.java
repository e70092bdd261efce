/*
 * Supplies the fixed media type tokens that go first in an SDP media line, such as "audio" in
 * "m=audio 9 RTP/SAVPF 111".
 */
package fm.icelink;

/**
 * Media names of the "m=" line (RFC 4566 section 5.14).
 */
public class SDPMediaType
{
    public static String getAudio()
    {
        return "audio";
    }

    public static String getVideo()
    {
        return "video";
    }

    public static String getText()
    {
        return "text";
    }

    public static String getApplication()
    {
        return "application";
    }

    public static String getMessage()
    {
        return "message";
    }
}
