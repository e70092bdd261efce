/*
 * Absent from STUNException's code table; the caller supplies the message text.
 */
package fm.icelink;

/**
 * A response whose transaction id matches no request.
 */
class STUNInvalidTransactionIdException extends STUNException
{
    public STUNInvalidTransactionIdException(String message)
    {
        super(message);
    }
}
