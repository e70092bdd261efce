/*
 * Callback arguments for a failed SCTP send: the conference and link involved and the exception
 * raised.
 */
package fm.icelink;

/**
 * Arguments of an SCTP message that could not be sent.
 */
public class SendSCTPFailureArgs extends fm.Dynamic
{
    private Link _link;
    private Conference _conference;
    private Exception _exception;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public Conference getConference() { return _conference; }
    void setConference(Conference value) { _conference = value; }
    public Exception getException() { return _exception; }
    /**
     * The setters are package-private, so only code here, such as raiseFailure, fills these
     * values.
     */
    void setException(Exception value) { _exception = value; }
}
