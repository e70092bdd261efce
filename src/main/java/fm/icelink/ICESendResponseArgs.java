/*
 * Bundles a STUN response with its destination address for a send. The constructor fixes the
 * response and the address, and neither has a setter. The TURN relay can be assigned afterwards,
 * and the getters expose every value to the sending code.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for sending a STUN response.
 */
class ICESendResponseArgs extends Dynamic
{
    private STUNMessage _response;
    private TransportAddress _address;
    /**
     * Stays null unless setTurnRelay is called after construction.
     */
    private TransportAddress _turnRelay;
    private SingleAction _onComplete;
    private SingleAction _onFailure;
    private SingleAction _onSuccess;

    public ICESendResponseArgs(STUNMessage response, TransportAddress address)
    {
        _response = response;
        _address = address;
    }

    STUNMessage getResponse() { return _response; }
    TransportAddress getAddress() { return _address; }
    TransportAddress getTurnRelay() { return _turnRelay; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    SingleAction getOnComplete() { return _onComplete; }
    SingleAction getOnFailure() { return _onFailure; }
    SingleAction getOnSuccess() { return _onSuccess; }
}
