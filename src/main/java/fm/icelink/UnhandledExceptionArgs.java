/*
 * Carries an exception that no handler caught, plus a flag that starts false. Both are plain
 * fields with no checks, so a handler can replace the exception as well as set the flag.
 */
package fm.icelink;

/**
 * Arguments of an exception no handler caught; a handler that sets Handled stops it from being
 * rethrown.
 */
public class UnhandledExceptionArgs extends fm.Dynamic
{
    private Exception _exception;
    private boolean _handled;

    public Exception getException() { return _exception; }
    public void setException(Exception value) { _exception = value; }
    public boolean getHandled() { return _handled; }
    public void setHandled(boolean value) { _handled = value; }
}
