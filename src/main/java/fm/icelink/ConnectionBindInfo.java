/*
 * Pairs a ConnectionBind request with its response. Callers read the connection id from the
 * request and the outcome from the response.
 */
package fm.icelink;

/**
 * A TURN-TCP ConnectionBind request (RFC 6062 5.4) and, once processed, its response.
 */
public class ConnectionBindInfo
{
    private STUNMessage _request;
    private STUNMessage _response;

    ConnectionBindInfo(STUNMessage request, STUNMessage response)
    {
        _request = request;
        _response = response;
    }

    ConnectionBindInfo(STUNMessage request)
    {
        // With no response, getSuccess stays false.
        this(request, null);
    }

    /**
     * -1 when the request names no connection.
     */
    public long getConnectionId()
    {
        STUNConnectionIdAttribute value = _request.getConnectionId();
        return (value == null) ? -1 : value.getConnectionId();
    }

    public boolean getSuccess()
    {
        // A missing response and an error response both give false.
        return _response != null && _response.getMessageType() == STUNMessageType.SuccessResponse;
    }
}
