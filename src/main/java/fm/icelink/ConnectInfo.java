/*
 * Pairs a Connect request with its response and exposes only two values derived from them.
 * getPeerAddress turns the request's XOR-PEER-ADDRESS into a TransportAddress, or null when it is
 * absent; getSuccess needs a response of type SuccessResponse.
 */
package fm.icelink;

/**
 * A TURN-TCP Connect request (RFC 6062 5.2) and, once processed, its response.
 */
public class ConnectInfo
{
    private STUNConnectRequest _request;
    private STUNMessage _response;

    ConnectInfo(STUNConnectRequest request, STUNMessage response)
    {
        _request = request;
        _response = response;
    }

    ConnectInfo(STUNMessage request)
    {
        // Casts the message, so it must be a STUNConnectRequest; the response starts null.
        this((STUNConnectRequest)request, null);
    }

    public TransportAddress getPeerAddress()
    {
        STUNXorPeerAddressAttribute value = _request.getXorPeerAddress();
        return (value == null) ? null : new TransportAddress(value.getIPAddress(), value.getPort());
    }

    public boolean getSuccess()
    {
        // A missing response and an error response both give false.
        return _response != null && _response.getMessageType() == STUNMessageType.SuccessResponse;
    }
}
