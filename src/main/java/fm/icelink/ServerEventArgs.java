/*
 * Event arguments a server builds for each request. They carry the client's address, the event and
 * protocol types, and an info object for the kind of request. Handlers can cancel through the only
 * public setters; every other value is filled from within this package.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the server's RequestReceived and RequestProcessed events. The info matching the
 * event type is set. A RequestReceived handler may cancel the request; the client then gets an
 * error response with the cancelled error as its reason.
 */
public class ServerEventArgs extends Dynamic
{
    private Server _server;
    private TransportAddress _remoteAddress;
    /**
     * Tells a handler which of the info getters below applies to this request.
     */
    private EventType _eventType;
    private ProtocolType _protocolType;
    /**
     * Together with _cancelledError, the only state a handler can write; false by default.
     */
    private boolean _cancelled;
    private String _cancelledError;
    /**
     * One field per request kind; they share no common type, so each kind has its own getter and
     * setter.
     */
    private AllocateInfo _allocateInfo;
    private ConnectInfo _connectInfo;
    private ConnectionBindInfo _connectionBindInfo;
    private CreatePermissionInfo _createPermissionInfo;
    private ReceiveInfo _receiveInfo;
    private RefreshInfo _refreshInfo;
    private SendInfo _sendInfo;

    /**
     * Only the server and remote address are fixed here. The event type, protocol and info are
     * filled in afterwards through the package-private setters.
     */
    ServerEventArgs(Server server, TransportAddress remoteAddress)
    {
        _server = server;
        _remoteAddress = remoteAddress;
    }

    public Server getServer() { return _server; }
    public TransportAddress getRemoteAddress() { return _remoteAddress; }
    public EventType getEventType() { return _eventType; }
    void setEventType(EventType value) { _eventType = value; }
    public ProtocolType getProtocolType() { return _protocolType; }
    void setProtocolType(ProtocolType value) { _protocolType = value; }
    public boolean getCancelled() { return _cancelled; }
    public void setCancelled(boolean value) { _cancelled = value; }
    public String getCancelledError() { return _cancelledError; }
    public void setCancelledError(String value) { _cancelledError = value; }
    public AllocateInfo getAllocateInfo() { return _allocateInfo; }
    void setAllocateInfo(AllocateInfo value) { _allocateInfo = value; }
    public ConnectInfo getConnectInfo() { return _connectInfo; }
    void setConnectInfo(ConnectInfo value) { _connectInfo = value; }
    public ConnectionBindInfo getConnectionBindInfo() { return _connectionBindInfo; }
    void setConnectionBindInfo(ConnectionBindInfo value) { _connectionBindInfo = value; }
    public CreatePermissionInfo getCreatePermissionInfo() { return _createPermissionInfo; }
    void setCreatePermissionInfo(CreatePermissionInfo value) { _createPermissionInfo = value; }
    public ReceiveInfo getReceiveInfo() { return _receiveInfo; }
    void setReceiveInfo(ReceiveInfo value) { _receiveInfo = value; }
    public RefreshInfo getRefreshInfo() { return _refreshInfo; }
    void setRefreshInfo(RefreshInfo value) { _refreshInfo = value; }
    public SendInfo getSendInfo() { return _sendInfo; }
    void setSendInfo(SendInfo value) { _sendInfo = value; }
}
