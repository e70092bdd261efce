/*
 * Carries a failed STUN transaction to its handler with the request, addresses, attempt numbers,
 * broker, the error and a stopped flag. The request, the attempt counts and the exception have
 * getters, so these are the values a failure handler can inspect.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a STUN transaction that failed: an error response or no response after the last attempt.
 */
class ICESendRequestFailureArgs extends Dynamic
{
    private STUNMessage _request;
    private TransportAddress _address;
    private TransportAddress _turnRelay;
    private int _attempt;
    private int _maxAttempts;
    private ICEMessageBroker _messageBroker;
    /**
     * Holds the error that ended the transaction; it stays null unless setException is called.
     */
    private Exception _exception;
    private boolean _stopped;

    STUNMessage getRequest() { return _request; }
    void setRequest(STUNMessage value) { _request = value; }
    void setAddress(TransportAddress value) { _address = value; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    /**
     * A handler can compare this with getMaxAttempts to see whether the failure came on the last
     * allowed attempt.
     */
    int getAttempt() { return _attempt; }
    void setAttempt(int value) { _attempt = value; }
    int getMaxAttempts() { return _maxAttempts; }
    void setMaxAttempts(int value) { _maxAttempts = value; }
    void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }
    Exception getException() { return _exception; }
    void setException(Exception value) { _exception = value; }
    void setStopped(boolean value) { _stopped = value; }
}
