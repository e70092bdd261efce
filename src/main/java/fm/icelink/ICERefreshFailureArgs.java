/*
 * Holds the exception that made a TURN refresh fail, readable and settable.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a failed TURN refresh.
 */
class ICERefreshFailureArgs extends Dynamic
{
    private Exception _exception;

    Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
