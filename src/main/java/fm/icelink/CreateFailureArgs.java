/*
 * Holds the link and the exception of a failed creation; both setters are package-private, so
 * callers only read them.
 */
package fm.icelink;

/**
 * Arguments of a failed offer or answer creation.
 */
public class CreateFailureArgs extends fm.Dynamic
{
    private Link _link;
    private Exception _exception;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
