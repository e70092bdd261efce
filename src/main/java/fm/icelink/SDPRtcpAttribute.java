/*
 * Holds the port and address of an "rtcp" attribute, which update can replace, and builds its
 * value text from them when asked.
 */
package fm.icelink;

import fm.StringExtensions;

/**
 * The RTCP port and address (RFC 3605): "a=rtcp:port IN IP4 address".
 */
public class SDPRtcpAttribute extends SDPAttribute
{
    private int _port;
    private String _address;

    public SDPRtcpAttribute(int port, String address)
    {
        super("rtcp", null);
        update(port, address);
    }

    public void update(int port, String address)
    {
        _port = port;
        _address = address;
    }

    @Override
    String getValue()
    {
        // Built from the fields on every call, so a later update changes the text;
        // SDPConnectionData works out the address type from the address.
        return StringExtensions.format("{0} IN {1} {2}", _port, SDPConnectionData.getAddressType(_address), _address);
    }
}
