/*
 * Carries the three callbacks of an offer or answer creation: one for success, one for failure and
 * one for completion. Each is null until set, and the class holds nothing else.
 */
package fm.icelink;

/**
 * Arguments of creating an offer or answer, with its callbacks.
 */
public class CreateArgs extends fm.Dynamic
{
    private fm.SingleAction _onSuccess;
    private fm.SingleAction _onFailure;
    private fm.SingleAction _onComplete;

    public fm.SingleAction getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(fm.SingleAction value) { _onSuccess = value; }
    public fm.SingleAction getOnFailure() { return _onFailure; }
    public void setOnFailure(fm.SingleAction value) { _onFailure = value; }
    public fm.SingleAction getOnComplete() { return _onComplete; }
    public void setOnComplete(fm.SingleAction value) { _onComplete = value; }
}
