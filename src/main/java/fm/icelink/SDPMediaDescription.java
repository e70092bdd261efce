/*
 * Gathers one media section and writes it out in order: the media line, an optional connection
 * line, raw lines kept in arrival order, and the attributes. SDPMessage.parse fills it line by
 * line, so each section's lines stay grouped under its own media line.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * A media section (RFC 4566): the "m=" line, its "c=" line, other lines such as "i=" or "b=" kept
 * as written, and its attributes.
 */
public class SDPMediaDescription
{
    private SDPMedia _media;
    private SDPConnectionData _connectionData;
    private ArrayList<String> _otherLines = new ArrayList<String>();
    private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();

    public SDPMediaDescription(SDPMedia media)
    {
        _media = media;
    }

    public void addMediaAttribute(SDPAttribute attribute)
    {
        _mediaAttributes.add(attribute);
    }

    /**
     * toString writes these lines verbatim, so each must already carry its "x=" prefix.
     */
    void addOtherLine(String line)
    {
        _otherLines.add(line);
    }

    public SDPConnectionData getConnectionData()
    {
        return _connectionData;
    }

    public SDPMedia getMedia()
    {
        return _media;
    }

    public SDPAttribute[] getMediaAttributes()
    {
        // toArray builds a new array each call, so changing the returned array does not change
        // this section.
        return _mediaAttributes.toArray(new SDPAttribute[0]);
    }

    public void setConnectionData(SDPConnectionData value)
    {
        _connectionData = value;
    }

    /**
     * Lines in RFC 4566 order: m, i, c, b and k, then the attributes.
     */
    @Override
    public String toString()
    {
        // The "i=" lines are pulled ahead of the connection line, and every other raw line follows
        // it; each group keeps its arrival order. For example, raw lines "b=AS:64" then "i=talk",
        // with a connection set, are written as m, "i=talk", c, "b=AS:64".
        StringBuilder sb = new StringBuilder(_media.toString()).append("\r\n");
        for (String line : _otherLines)
        {
            if (line.startsWith("i="))
            {
                sb.append(line).append("\r\n");
            }
        }
        // With no connection data set, no "c=" line is written for this section.
        if (_connectionData != null)
        {
            sb.append(_connectionData.toString()).append("\r\n");
        }
        for (String line : _otherLines)
        {
            if (!line.startsWith("i="))
            {
                sb.append(line).append("\r\n");
            }
        }
        for (SDPAttribute attribute : _mediaAttributes)
        {
            sb.append(attribute.toString()).append("\r\n");
        }
        return sb.toString();
    }
}
