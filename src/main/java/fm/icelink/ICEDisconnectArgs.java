/*
 * Carries the reason for shutting down, fixed at construction, and a completion callback that can
 * be set afterwards; there are no success or failure callbacks.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for shutting the agent down, with why.
 */
class ICEDisconnectArgs extends Dynamic
{
    private String _reason;
    private SingleAction _onComplete;

    public ICEDisconnectArgs(String reason)
    {
        _reason = reason;
    }

    String getReason() { return _reason; }
    SingleAction getOnComplete() { return _onComplete; }
    void setOnComplete(SingleAction value) { _onComplete = value; }
}
