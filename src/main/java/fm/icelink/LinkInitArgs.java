/*
 * Tells handlers of the link init event whether this side is the initiator. The flag is set
 * in-package and is false by default.
 */
package fm.icelink;

/**
 * Arguments of the link init event, raised when a link to a peer is created.
 */
public class LinkInitArgs extends BaseLinkArgs
{
    private boolean _initiator;

    public boolean getInitiator() { return _initiator; }
    void setInitiator(boolean value) { _initiator = value; }
}
