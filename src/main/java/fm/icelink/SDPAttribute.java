/*
 * Parses and prints SDP attribute lines. parse splits the text at the first colon into a name and
 * a value, then builds a typed subclass for known names and a plain SDPAttribute for any other.
 * toString writes "a=" and the name, plus a colon and getValue() when that is not null, so
 * subclasses that override getValue print from their fields.
 */
package fm.icelink;

import fm.ParseAssistant;
import fm.StringExtensions;

/**
 * An SDP attribute line (RFC 4566 "a=name[:value]"). Attributes the ICE agent reads are parsed
 * into their own classes; any other attribute keeps its name and value as given.
 */
public class SDPAttribute
{
    private String _name;
    private String _value;

    SDPAttribute(String name, String value)
    {
        _name = name;
        _value = value;
    }

    /**
     * The text after the colon, or null for a flag attribute. Typed attributes build it from
     * their fields.
     */
    String getValue()
    {
        return _value;
    }

    /**
     * Parses "a=name:value" (the "a=" prefix may be left out). A typed attribute whose value does
     * not follow its grammar throws IllegalArgumentException.
     */
    public static SDPAttribute parse(String s)
    {
        String text = s.startsWith("a=") ? s.substring(2) : s;
        int colon = text.indexOf(':');
        // Only the first colon splits the text, so a value may itself contain colons.
        String name = (colon < 0) ? text : StringExtensions.substring(text, 0, colon);
        String value = (colon < 0) ? null : text.substring(colon + 1);
        try
        {
            switch (name)
            {
                case "candidate": return SDPCandidateAttribute.parseValue(value);
                case "crypto": return SDPCryptoAttribute.parseValue(value);
                // The first word of the fingerprint is split from the rest at the first space.
                // With no space, indexOf gives -1 and substring throws, and the catch below turns
                // that into IllegalArgumentException.
                case "fingerprint": return new SDPFingerprintAttribute(value.substring(0, value.indexOf(' ')), value.substring(value.indexOf(' ') + 1));
                // A typed name written without a colon leaves value null, and calling trim on it
                // throws, which is also reported as IllegalArgumentException.
                case "ice-ufrag": return new SDPIceUfragAttribute(value.trim());
                case "ice-pwd": return new SDPIcePasswordAttribute(value.trim());
                case "setup": return new SDPSetupAttribute(value.trim());
                case "rtpmap": return SDPRtpMapAttribute.parseValue(value);
                // Flag attributes ignore any value that follows a colon.
                case "rtcp-mux": return new SDPRtcpMuxAttribute();
                case "sendrecv": return new SDPSendReceiveAttribute();
                case "sendonly": return new SDPSendOnlyAttribute();
                case "recvonly": return new SDPReceiveOnlyAttribute();
                case "inactive": return new SDPInactiveAttribute();
                case "sctp-port": return new SDPSctpPortAttribute(ParseAssistant.parseIntegerValue(value.trim()));
                case "max-message-size": return new SDPSctpMaxMessageSizeAttribute(ParseAssistant.parseLongValue(value.trim()));
                default: return new SDPAttribute(name, value);
            }
        }
        catch (RuntimeException ex)
        {
            // The wrapper keeps the underlying exception as its cause and puts the whole input
            // line in the message.
            throw new IllegalArgumentException(StringExtensions.format("Invalid SDP attribute '{0}'.", s), ex);
        }
    }

    @Override
    public String toString()
    {
        String value = getValue();
        return (value == null) ? StringExtensions.concat("a=", _name) : StringExtensions.concat("a=", _name, ":", value);
    }
}
