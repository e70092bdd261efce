/*
 * Reports the end of a STUN response send with the response, its destination and the relay, all
 * filled by package-private setters.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the end of sending a STUN response.
 */
class ICESendResponseCompleteArgs extends Dynamic
{
    private STUNMessage _response;
    private TransportAddress _address;
    private TransportAddress _turnRelay;

    void setResponse(STUNMessage value) { _response = value; }
    void setAddress(TransportAddress value) { _address = value; }
    void setTurnRelay(TransportAddress value) { _turnRelay = value; }
}
