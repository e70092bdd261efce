/*
 * Represents one ICE candidate line. parseValue splits the value on spaces and takes the fixed
 * fields by position. It reads the rest as name/value pairs, keeping raddr and rport in fields and
 * any other pair as text. getValue rebuilds the line from those fields, and toString prints it
 * after "a=candidate:".
 */
package fm.icelink;

import fm.ParseAssistant;
import fm.StringExtensions;

/**
 * An ICE candidate (RFC 5245 section 15.1): "a=candidate:foundation component transport priority
 * address port typ type [raddr address rport port] [extension name/value pairs]".
 */
public class SDPCandidateAttribute extends SDPAttribute
{
    private String _foundation;
    private int _componentId;
    /**
     * Only parseValue changes this from its default, copying the transport as it was written.
     */
    private String _protocol = "udp";
    private long _priority;
    private String _connectionAddress;
    private int _port;
    private String _candidateType;
    private String _relatedAddress;
    private int _relatedPort;
    // Extension pairs such as "generation 0" are kept as written, after the related address.
    private String _extensions = StringExtensions.empty;

    /**
     * The transport is udp. A null related address leaves out raddr and rport.
     */
    public SDPCandidateAttribute(String foundation, int componentId, long priority, String connectionAddress, int port, String candidateType, String relatedAddress, int relatedPort)
    {
        // The value passed up is null because getValue is overridden to build the text from the
        // fields.
        super("candidate", null);
        _foundation = foundation;
        _componentId = componentId;
        _priority = priority;
        _connectionAddress = connectionAddress;
        _port = port;
        _candidateType = candidateType;
        _relatedAddress = relatedAddress;
        _relatedPort = relatedPort;
    }

    static SDPCandidateAttribute parseValue(String value)
    {
        String[] parts = StringExtensions.split(value.trim(), new char[] { ' ' });
        // A value with fewer than 8 parts throws ArrayIndexOutOfBoundsException, either here or at
        // parts[7].
        if (!parts[6].equals("typ"))
        {
            throw new IllegalArgumentException("The candidate type must follow 'typ'.");
        }
        SDPCandidateAttribute attribute = new SDPCandidateAttribute(parts[0], ParseAssistant.parseIntegerValue(parts[1]), ParseAssistant.parseLongValue(parts[3]), parts[4], ParseAssistant.parseIntegerValue(parts[5]), parts[7], null, 0);
        attribute._protocol = parts[2];
        // Pairs start after the candidate type, at index 8; an odd number of trailing words makes
        // parts[i + 1] throw.
        for (int i = 8; i < parts.length; i += 2)
        {
            if (parts[i].equals("raddr"))
            {
                attribute._relatedAddress = parts[i + 1];
            }
            else if (parts[i].equals("rport"))
            {
                attribute._relatedPort = ParseAssistant.parseIntegerValue(parts[i + 1]);
            }
            else
            {
                // Each pair is appended with a leading space, so "generation 0" becomes "
                // generation 0" and joins directly onto the rebuilt text in getValue.
                attribute._extensions = StringExtensions.concat(attribute._extensions, " ", parts[i], " ", parts[i + 1]);
            }
        }
        return attribute;
    }

    @Override
    String getValue()
    {
        String value = StringExtensions.format("{0} {1} {2} {3} {4} {5} typ {6}", _foundation, _componentId, _protocol, _priority, _connectionAddress, _port, _candidateType);
        // raddr and rport are written together only when a related address is set, so a parsed
        // rport without raddr is kept in the field but not printed.
        if (_relatedAddress != null)
        {
            value = StringExtensions.format("{0} raddr {1} rport {2}", value, _relatedAddress, _relatedPort);
        }
        return StringExtensions.concat(value, _extensions);
    }

    public String getCandidateType()
    {
        return _candidateType;
    }

    public int getComponentId()
    {
        return _componentId;
    }

    public String getConnectionAddress()
    {
        return _connectionAddress;
    }

    public int getPort()
    {
        return _port;
    }

    public long getPriority()
    {
        return _priority;
    }

    public String getProtocol()
    {
        return _protocol;
    }

    public String getRelatedAddress()
    {
        return _relatedAddress;
    }

    public int getRelatedPort()
    {
        return _relatedPort;
    }
}
