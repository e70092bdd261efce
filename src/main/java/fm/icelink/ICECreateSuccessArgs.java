/*
 * Holds the offer or answer a successful create produced, readable and settable.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a successful create: the offer or answer made.
 */
class ICECreateSuccessArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;

    OfferAnswer getOfferAnswer() { return _offerAnswer; }
    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
}
