/*
 * Takes its message text from the caller, unlike the coded error exceptions.
 */
package fm.icelink;

/**
 * An error response without a valid ERROR-CODE.
 */
class STUNInvalidErrorCodeException extends STUNException
{
    public STUNInvalidErrorCodeException(String message)
    {
        super(message);
    }
}
