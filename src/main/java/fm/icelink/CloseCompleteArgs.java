/*
 * Reports a finished close: the link, the reason and any exception. The setters are
 * package-private, so only code in fm.icelink fills these in and other callers only read them.
 */
package fm.icelink;

/**
 * Arguments of a closed link.
 */
public class CloseCompleteArgs extends fm.Dynamic
{
    private Link _link;
    private String _reason;
    private Exception _exception;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public String getReason() { return _reason; }
    void setReason(String value) { _reason = value; }
    public Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
