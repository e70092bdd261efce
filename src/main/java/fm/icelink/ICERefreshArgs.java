/*
 * Carries the callbacks for refreshing a TURN allocation. Success and failure can be set here,
 * while the completion callback has only a getter in this class.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for refreshing a TURN allocation.
 */
class ICERefreshArgs extends Dynamic
{
    private SingleAction _onComplete;
    private SingleAction _onFailure;
    private SingleAction _onSuccess;

    SingleAction getOnComplete() { return _onComplete; }
    SingleAction getOnFailure() { return _onFailure; }
    void setOnFailure(SingleAction value) { _onFailure = value; }
    SingleAction getOnSuccess() { return _onSuccess; }
    void setOnSuccess(SingleAction value) { _onSuccess = value; }
}
