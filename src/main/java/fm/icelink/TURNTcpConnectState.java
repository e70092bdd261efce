/*
 * Holds a Connect request's context while the server connects to the peer, so whatever completes
 * the connect can build and send the response. The fields are set independently through plain
 * setters, and the response stays null until it is set.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Carries a TURN-TCP Connect request across the asynchronous connect to the peer: the request,
 * the response once known, the event args and the callback that sends the response.
 */
class TURNTcpConnectState
{
    private STUNConnectRequest _request;
    private STUNMessage _response;
    private ServerEventArgs _serverArgs;
    /**
     * Raw SingleAction, so the type of the argument passed when sending the response is not
     * checked.
     */
    private SingleAction _callback;

    public STUNConnectRequest getRequest() { return _request; }
    public void setRequest(STUNConnectRequest value) { _request = value; }
    public STUNMessage getResponse() { return _response; }
    public void setResponse(STUNMessage value) { _response = value; }
    public ServerEventArgs getServerArgs() { return _serverArgs; }
    public void setServerArgs(ServerEventArgs value) { _serverArgs = value; }
    public SingleAction getCallback() { return _callback; }
    public void setCallback(SingleAction value) { _callback = value; }
}
