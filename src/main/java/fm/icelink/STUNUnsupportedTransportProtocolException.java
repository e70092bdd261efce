/*
 * Exception raised when the requested transport protocol is unsupported; it carries only a fixed
 * message.
 */
package fm.icelink;

/**
 * Unsupported Transport Protocol (see STUNException for its code).
 */
class STUNUnsupportedTransportProtocolException extends STUNException
{
    public STUNUnsupportedTransportProtocolException()
    {
        super("Unsupported Transport Protocol");
    }
}
