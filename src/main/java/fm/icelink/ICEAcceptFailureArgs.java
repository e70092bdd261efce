/*
 * Pairs the offer or answer that could not be accepted with the exception that stopped it; only
 * the exception can be read back.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a failed accept.
 */
class ICEAcceptFailureArgs extends Dynamic
{
    private OfferAnswer _offerAnswer;
    private Exception _exception;

    void setOfferAnswer(OfferAnswer value) { _offerAnswer = value; }
    Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
}
