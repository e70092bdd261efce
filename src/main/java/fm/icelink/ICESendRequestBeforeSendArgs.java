/*
 * Holds the values for one send of a pending STUN request: the message, its destination, the TURN
 * relay, the attempt number and the broker. The sending code fills them through package-private
 * setters, and the cancel flag is the only value declared here that can be read back.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments raised before each send of a STUN request; setting cancel stops the transaction.
 */
class ICESendRequestBeforeSendArgs extends Dynamic
{
    private STUNMessage _request;
    private TransportAddress _address;
    private TransportAddress _turnRelay;
    private int _attempt;
    private ICEMessageBroker _messageBroker;
    /**
     * Starts false by Java default, so a send goes ahead unless some handler sets it to true.
     */
    private boolean _cancel;

    void setRequest(STUNMessage value) { _request = value; }
    void setAddress(TransportAddress value) { _address = value; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    void setAttempt(int value) { _attempt = value; }
    void setMessageBroker(ICEMessageBroker value) { _messageBroker = value; }
    boolean getCancel() { return _cancel; }
    void setCancel(boolean value) { _cancel = value; }
}
