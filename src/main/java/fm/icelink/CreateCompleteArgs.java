/*
 * Holds the link whose creation finished; only package code sets it.
 */
package fm.icelink;

/**
 * Arguments of the end of an offer or answer creation.
 */
public class CreateCompleteArgs extends fm.Dynamic
{
    private Link _link;

    public Link getLink() { return _link; }
    void setLink(Link value) { _link = value; }
}
