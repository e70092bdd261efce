/*
 * Reports a finished STUN transaction to completion handlers with its request, destination, relay,
 * attempt number, attempt limit and broker. The sending code fills every value through the
 * package-private setters.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the end of a STUN transaction, answered or not.
 */
class ICESendRequestCompleteArgs extends Dynamic
{
    private STUNMessage _request;
    private TransportAddress _address;
    private TransportAddress _turnRelay;
    /**
     * Read together with _maxAttempts, this shows how many of the allowed sends were used before
     * the transaction ended.
     */
    private int _attempt;
    private int _maxAttempts;
    private ICEMessageBroker _messageBroker;

    void setRequest(STUNMessage value) { _request = value; }
    void setAddress(TransportAddress value) { _address = value; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    void setAttempt(int value) { _attempt = value; }
    void setMaxAttempts(int value) { _maxAttempts = value; }
    void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }
}
