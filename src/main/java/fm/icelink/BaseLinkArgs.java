/*
 * Subclasses inherit the link and the conference; the package-visible setters leave them read-only
 * to handlers.
 */
package fm.icelink;

/**
 * Base of the link event arguments: the link and the conference it belongs to.
 */
public abstract class BaseLinkArgs extends fm.Dynamic
{
    private Link _link;
    private Conference _conference;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
    public Conference getConference() { return _conference; }
    void setConference(Conference value) { _conference = value; }
}
