/*
 * Models a whole session description. parse reads text line by line into an origin, a session
 * name, raw session lines, session attributes and media sections, and toString writes the same
 * pieces back with CRLF endings. Which list a line joins depends on whether a media line has been
 * seen yet: before the first "m=" line it belongs to the session, and after it to the latest media
 * section. An origin must be present before toString runs, since its text is always written.
 */
package fm.icelink;

import fm.StringExtensions;

import java.util.ArrayList;

/**
 * A session description (RFC 4566). Session lines other than v, o, s and a (such as c, b and t)
 * are kept as written; a new message has "t=0 0".
 */
public class SDPMessage
{
    private SDPOrigin _origin;
    private String _sessionName;
    /**
     * Raw session lines are written in arrival order right after the session name; the constructor
     * seeds "t=0 0" here.
     */
    private ArrayList<String> _sessionLines = new ArrayList<String>();
    private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
    private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();

    public SDPMessage(SDPOrigin origin, String sessionName)
    {
        _origin = origin;
        _sessionName = sessionName;
        _sessionLines.add("t=0 0");
    }

    /**
     * Lines may end in CRLF or LF; empty lines are skipped. Throws IllegalArgumentException when
     * the text does not start with "v=0" or has no "o=" line, or, naming the line, when a line is
     * not "x=value" or an origin, media, connection or attribute line does not follow its grammar.
     */
    public static SDPMessage parse(String s)
    {
        SDPMessage message = new SDPMessage(null, null);
        // Drops the seeded "t=0 0" so that a parsed description keeps only its own time lines and
        // never writes two.
        message._sessionLines.clear();
        boolean versionSeen = false;
        SDPMediaDescription media = null;
        for (String line : StringExtensions.split(s, new char[] { '\n' }))
        {
            // A piece may still end in the CR of a CRLF ending; it is trimmed before any check
            // looks at the line.
            line = StringExtensions.trimEnd(line, new char[] { '\r' });
            if (line.length() == 0)
            {
                continue;
            }
            try
            {
                // Until "v=0" has been seen every line fails, so a first line of "v=1" or "o=..."
                // is rejected. After that, any line whose second character is '=' is accepted.
                if (line.length() < 2 || line.charAt(1) != '=' || (!versionSeen && !line.equals("v=0")))
                {
                    throw new IllegalArgumentException("Expected 'v=0' first and then lines of the form 'x=value'.");
                }
                String value = line.substring(2);
                switch (line.charAt(0))
                {
                    // A second "v=0" only sets the flag again.
                    case 'v': versionSeen = true; break;
                    // A repeated "o=" line replaces the earlier origin.
                    case 'o': message._origin = SDPOrigin.parse(value); break;
                    case 's': message._sessionName = value; break;
                    case 'm':
                        // Each "m=" line opens a new section, and later lines go to it until the
                        // next one.
                        media = new SDPMediaDescription(SDPMedia.parse(value));
                        message.addMediaDescription(media);
                        break;
                    case 'a':
                        // An attribute before any media line is a session attribute; after one, it
                        // joins the latest section.
                        if (media == null)
                        {
                            message._sessionAttributes.add(SDPAttribute.parse(value));
                        }
                        else
                        {
                            media.addMediaAttribute(SDPAttribute.parse(value));
                        }
                        break;
                    default:
                        if (media == null)
                        {
                            message._sessionLines.add(line);
                        }
                        else if (line.charAt(0) == 'c')
                        {
                            media.setConnectionData(SDPConnectionData.parse(value));
                        }
                        else
                        {
                            media.addOtherLine(line);
                        }
                        break;
                }
            }
            catch (RuntimeException ex)
            {
                // Any failure inside the loop, including the exceptions thrown above, is rethrown
                // naming the offending line, with the first exception kept as the cause.
                throw new IllegalArgumentException(StringExtensions.format("Invalid SDP line '{0}'.", line), ex);
            }
        }
        // Empty input, or text with no origin line, ends here.
        if (message._origin == null)
        {
            throw new IllegalArgumentException("SDP must start with 'v=0' and have an 'o=' line.");
        }
        return message;
    }

    public void addMediaDescription(SDPMediaDescription mediaDescription)
    {
        _mediaDescriptions.add(mediaDescription);
    }

    public SDPMediaDescription[] getMediaDescriptions()
    {
        return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    public SDPAttribute[] getSessionAttributes()
    {
        return _sessionAttributes.toArray(new SDPAttribute[0]);
    }

    /**
     * The whole description with CRLF line ends: v, o, s, the other session lines, the session
     * attributes, then each media section.
     */
    @Override
    public String toString()
    {
        // The version line is always written as "v=0", whatever was parsed, followed by the origin
        // and the session name.
        StringBuilder sb = new StringBuilder("v=0\r\n").append(_origin.toString()).append("\r\ns=").append(_sessionName).append("\r\n");
        for (String line : _sessionLines)
        {
            sb.append(line).append("\r\n");
        }
        for (SDPAttribute attribute : _sessionAttributes)
        {
            sb.append(attribute.toString()).append("\r\n");
        }
        for (SDPMediaDescription mediaDescription : _mediaDescriptions)
        {
            // Each section's toString already ends every line in CRLF, so no separator is added
            // here.
            sb.append(mediaDescription.toString());
        }
        return sb.toString();
    }
}
