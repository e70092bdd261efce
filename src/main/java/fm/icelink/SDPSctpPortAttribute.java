/*
 * Holds the SCTP port of a data section and writes it as its decimal text, such as "5000".
 */
package fm.icelink;

import fm.IntegerExtensions;

/**
 * The SCTP port of a data section (RFC 8841): "a=sctp-port:5000".
 */
public class SDPSctpPortAttribute extends SDPAttribute
{
    private int _port;

    public SDPSctpPortAttribute(int port)
    {
        super("sctp-port", null);
        _port = port;
    }

    @Override
    String getValue()
    {
        return IntegerExtensions.toString(_port);
    }

    public int getPort()
    {
        return _port;
    }
}
