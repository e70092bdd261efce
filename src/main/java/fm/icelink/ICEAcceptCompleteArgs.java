/*
 * Records, through its only setter, the offer or answer an accept finished with.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the completion of an accept, successful or not.
 */
class ICEAcceptCompleteArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;

    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
