/*
 * Holds a payload type with a feedback type and an optional subtype, and writes them separated by
 * spaces.
 */
package fm.icelink;

import fm.StringExtensions;

/**
 * An RTCP feedback capability (RFC 4585 section 4.2): "a=rtcp-fb:96 nack pli". A null subtype is
 * left out.
 */
public class SDPRtcpFeedbackAttribute extends SDPAttribute
{
    private int _payloadType;
    private String _type;
    private String _subtype;

    public SDPRtcpFeedbackAttribute(int payloadType, String type, String subtype)
    {
        super("rtcp-fb", null);
        _payloadType = payloadType;
        _type = type;
        _subtype = subtype;
    }

    @Override
    String getValue()
    {
        // For example, 96, "nack" and a null subtype give "96 nack"; with subtype "pli" they give
        // "96 nack pli".
        String value = StringExtensions.format("{0} {1}", _payloadType, _type);
        return (_subtype == null) ? value : StringExtensions.concat(value, " ", _subtype);
    }
}
