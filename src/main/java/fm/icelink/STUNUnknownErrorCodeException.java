/*
 * Exception for an error response whose code has no dedicated exception class; it keeps the
 * numeric code.
 */
package fm.icelink;

/**
 * An error response whose code has no exception class.
 */
class STUNUnknownErrorCodeException extends STUNException
{
    private int _errorCode;

    public STUNUnknownErrorCodeException(String message, Integer errorCode)
    {
        super(message);
        // The Integer is unboxed here, so a null code throws NullPointerException.
        _errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return _errorCode;
    }
}
