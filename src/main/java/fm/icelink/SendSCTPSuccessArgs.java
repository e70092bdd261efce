/*
 * Callback arguments for a sent SCTP message, naming the conference and link; only this package
 * sets them.
 */
package fm.icelink;

/**
 * Arguments of a sent SCTP message.
 */
public class SendSCTPSuccessArgs extends fm.Dynamic
{
    private Link _link;
    private Conference _conference;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public Conference getConference() { return _conference; }
    void setConference(Conference value) { _conference = value; }
}
