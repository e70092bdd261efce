/*
 * Carries a successful STUN transaction to its handler with the request, the response, the
 * addresses, the relay, the attempt numbers, the broker and a discarded-packet count. The request,
 * the response, the remote address and the discarded count have getters, so these are the values a
 * success handler can read. The rest are only set by the sending code.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a STUN transaction answered with a success response.
 */
class ICESendRequestSuccessArgs extends Dynamic
{
    private STUNMessage _request;
    private STUNMessage _response;
    private TransportAddress _address;
    /**
     * This is a separate field from _address, so the remote address stored with the response can
     * differ from the address the request was sent to.
     */
    private TransportAddress _remoteAddress;
    private TransportAddress _turnRelay;
    private int _attempt;
    private int _maxAttempts;
    private ICEMessageBroker _messageBroker;
    /**
     * Holds an int that the sending code sets. It defaults to zero when setDiscardedPacketCount is
     * never called.
     */
    private int _discardedPacketCount;

    STUNMessage getRequest() { return _request; }
    void setRequest(STUNMessage value) { _request = value; }
    STUNMessage getResponse() { return _response; }
    void setResponse(STUNMessage value) { _response = value; }
    void setAddress(TransportAddress value) { _address = value; }
    TransportAddress getRemoteAddress() { return _remoteAddress; }
    void setRemoteAddress(TransportAddress value) { _remoteAddress = value; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    void setAttempt(int value) { _attempt = value; }
    void setMaxAttempts(int value) { _maxAttempts = value; }
    void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }
    int getDiscardedPacketCount() { return _discardedPacketCount; }
    void setDiscardedPacketCount(int value) { _discardedPacketCount = value; }
}
