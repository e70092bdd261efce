/*
 * Holds the inputs of a close: a reason, which stays null with the no-argument constructor, and an
 * action to run once closing is done. Both fields have public getters and setters and start out
 * null.
 */
package fm.icelink;

/**
 * Arguments of closing a link: the reason, and a callback when it is closed.
 */
public class CloseArgs extends fm.Dynamic
{
    private String _reason;
    private fm.SingleAction _onComplete;

    public CloseArgs()
    {
    }

    public CloseArgs(String reason)
    {
        _reason = reason;
    }

    public String getReason() { return _reason; }
    public void setReason(String value) { _reason = value; }
    public fm.SingleAction getOnComplete() { return _onComplete; }
    public void setOnComplete(fm.SingleAction value) { _onComplete = value; }
}
