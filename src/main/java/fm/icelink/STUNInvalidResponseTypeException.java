/*
 * Has no wire code, so STUNException.getCode returns 0 for it; the caller supplies the text.
 */
package fm.icelink;

/**
 * A response of another method or class than the request expects.
 */
class STUNInvalidResponseTypeException extends STUNException
{
    public STUNInvalidResponseTypeException(String message)
    {
        super(message);
    }
}
