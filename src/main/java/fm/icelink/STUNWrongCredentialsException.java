/*
 * Exception for a Wrong Credentials response; it carries only its fixed message.
 */
package fm.icelink;

/**
 * Wrong Credentials (see STUNException for its code).
 */
class STUNWrongCredentialsException extends STUNException
{
    public STUNWrongCredentialsException()
    {
        super("Wrong Credentials");
    }
}
