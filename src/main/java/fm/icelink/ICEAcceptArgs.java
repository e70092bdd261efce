/*
 * Carries the offer or answer to accept, fixed at construction, and the callbacks for the outcome.
 * Success and failure callbacks can be set here, while the completion callback has only a getter
 * in this class and so stays null as far as this code goes.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for accepting a peer's offer or answer.
 */
class ICEAcceptArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;
    private SingleAction _onComplete;
    private SingleAction _onFailure;
    private SingleAction _onSuccess;

    public ICEAcceptArgs(OfferAnswer offerAnswer)
    {
        _offerAnswer = offerAnswer;
    }

    OfferAnswer getOfferAnswer() { return _offerAnswer; }
    SingleAction getOnComplete() { return _onComplete; }
    SingleAction getOnFailure() { return _onFailure; }
    void setOnFailure(SingleAction value) { _onFailure = value; }
    SingleAction getOnSuccess() { return _onSuccess; }
    void setOnSuccess(SingleAction value) { _onSuccess = value; }
}
