/*
 * Exception for a Server Error response; it carries only its fixed message.
 */
package fm.icelink;

/**
 * Server Error (see STUNException for its code).
 */
class STUNServerErrorException extends STUNException
{
    public STUNServerErrorException()
    {
        super("Server Error");
    }
}
