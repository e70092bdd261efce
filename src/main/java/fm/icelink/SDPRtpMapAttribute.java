/*
 * Maps one payload type to an encoding name, a clock rate and optional parameters. parseValue
 * reads the value text, and getValue writes it back in the same slash-separated form.
 */
package fm.icelink;

import fm.ParseAssistant;
import fm.StringExtensions;

/**
 * A payload type's encoding (RFC 4566 section 6): "a=rtpmap:96 opus/48000/2". A null encoding
 * parameter (the channel count for audio) is left out.
 */
public class SDPRtpMapAttribute extends SDPAttribute
{
    private int _payloadType;
    private String _encodingName;
    private int _clockRate;
    private String _encodingParameters;

    public SDPRtpMapAttribute(int payloadType, String encodingName, double clockRate, String encodingParameters)
    {
        super("rtpmap", null);
        _payloadType = payloadType;
        _encodingName = encodingName;
        // The cast truncates toward zero, so 8000.9 is stored as 8000.
        _clockRate = (int)clockRate;
        _encodingParameters = encodingParameters;
    }

    static SDPRtpMapAttribute parseValue(String value)
    {
        // The payload type is everything before the first space; the encoding after it is trimmed
        // and split on '/'.
        int space = value.indexOf(' ');
        String[] encoding = StringExtensions.split(value.substring(space + 1).trim(), new char[] { '/' });
        // For example, "96 opus/48000/2" gives payload 96, name "opus", rate 48000 and parameters
        // "2". An encoding with no '/' has no encoding[1] and throws, and a payload or rate that
        // is not a number throws from the integer parse.
        return new SDPRtpMapAttribute(ParseAssistant.parseIntegerValue(StringExtensions.substring(value, 0, space)), encoding[0], ParseAssistant.parseIntegerValue(encoding[1]), (encoding.length > 2) ? encoding[2] : null);
    }

    @Override
    String getValue()
    {
        String value = StringExtensions.format("{0} {1}/{2}", _payloadType, _encodingName, _clockRate);
        // For example, 0, "PCMU", 8000 and null parameters give "0 PCMU/8000".
        return (_encodingParameters == null) ? value : StringExtensions.concat(value, "/", _encodingParameters);
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public String getEncodingName()
    {
        return _encodingName;
    }

    public String getEncodingParameters()
    {
        return _encodingParameters;
    }

    public int getPayloadType()
    {
        return _payloadType;
    }
}
