/*
 * Reports a STUN response that could not be sent with the response, its destination, the relay and
 * the exception that stopped the send. The sending code fills all of them.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a STUN response that could not be sent.
 */
class ICESendResponseFailureArgs extends Dynamic
{
    private STUNMessage _response;
    private TransportAddress _address;
    private TransportAddress _turnRelay;
    private Exception _exception;

    void setResponse(STUNMessage value) { _response = value; }
    void setAddress(TransportAddress value) { _address = value; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
    void setException(Exception value) { _exception = value; }
}
