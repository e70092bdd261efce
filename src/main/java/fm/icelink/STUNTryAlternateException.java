/*
 * Exception for a Try Alternate response that records the ALTERNATE-SERVER address when the
 * response carries one.
 */
package fm.icelink;

/**
 * Try Alternate; the error response's ALTERNATE-SERVER names the server to use.
 */
class STUNTryAlternateException extends STUNException
{
    private TransportAddress _alternateServer;

    STUNTryAlternateException(STUNMessage response)
    {
        super("Try Alternate");
        // The attribute is looked up by class. When it is absent, getAlternateServer returns null,
        // so callers must check before redirecting.
        STUNAlternateServerAttribute alternateServer = (STUNAlternateServerAttribute)response.getAttribute(STUNAlternateServerAttribute.class);
        _alternateServer = (alternateServer == null) ? null : new TransportAddress(alternateServer.getIPAddress(), alternateServer.getPort());
    }

    public TransportAddress getAlternateServer()
    {
        return _alternateServer;
    }
}
