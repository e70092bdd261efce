/*
 * Reports a finished disconnect with the reason it was asked for and an exception, both null until
 * set by whoever raises it.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a finished disconnect.
 */
class ICEDisconnectCompleteArgs extends Dynamic
{
    private String _reason;
    private Exception _exception;

    String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }
    Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
