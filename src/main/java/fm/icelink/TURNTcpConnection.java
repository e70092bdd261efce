/*
 * Runs the server side of one TURN TCP socket, real or virtual: it reads bytes, parses them into
 * STUN requests, answers Allocate, Refresh, CreatePermission, Connect and ConnectionBind, and,
 * once a bind succeeds, relays raw bytes between a client data connection and a peer connection.
 * Each instance starts as Unknown and becomes Control on Allocate or ClientData on ConnectionBind.
 * A control connection that gains a peer, by an outgoing Connect or an accepted peer, registers
 * with the server under a random connection id and starts a 30-second timer. A later
 * ConnectionBind on a new connection finds it by that id, stops the timer and wires callbacks so
 * client bytes go through relayBufferToPeer and peer bytes return over the data connection.
 * Receiving is an async loop that startListening begins and the receive-complete callback restarts
 * until the socket closes.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Dynamic;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TcpConnectArgs;
import fm.TcpConnectFailureArgs;
import fm.TcpConnectSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;

import java.io.IOException;

/**
 * An instance plays one of three roles: a control connection holding an allocation, a client data
 * connection made by ConnectionBind, or a peer connection wrapping the allocation's socket or an
 * accepted peer socket.
 */
class TURNTcpConnection extends Dynamic
{
    /* Private Members */
    private TURNTcpAllocation _allocation;
    /**
     * Remote address of the wrapped socket, fixed in the constructor; for an accepted peer
     * connection this is the peer's address, and acceptPeer checks permission against it.
     */
    private TransportAddress _clientAddress;
    /**
     * Set only on ClientData connections; when present, processBuffer hands each received chunk to
     * it instead of parsing STUN.
     */
    private SingleAction _clientDataCallback;
    /**
     * Set on a control connection by a successful ConnectionBind; the peer connection's callback
     * sends peer bytes out through it.
     */
    private TURNTcpConnection _clientDataConnection;
    /**
     * -1 means no pending or bound peer; otherwise it is the key under which awaitBind registers
     * this connection with the server and the id a ConnectionBind must carry.
     */
    private long _connectionId;
    /**
     * On a control connection this is the peer side awaiting or past a bind; on a data connection
     * it is the same object, copied in by updateWithClientDataConnection, so the bind response can
     * start it listening.
     */
    private TURNTcpConnection _peerConnection;
    /**
     * The three receive callbacks are created once in the constructor and attached to the reused
     * receive args.
     */
    private SingleAction _receiveCompleteEvent;
    private SingleAction _receiveFailureEvent;
    private SingleAction _receiveSuccessEvent;
    /**
     * Guarded by _listeningLock so startListening begins the receive loop at most once per
     * instance.
     */
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * Created lazily on the first receive and reused for every later one.
     */
    private TcpReceiveArgs _tcpReceiveArgs = null;
    /**
     * Holds bytes of a partly received STUN message between chunks; it is not used once the
     * connection is ClientData.
     */
    private ByteCollection _receiveBuffer = new ByteCollection();
    /**
     * Non-null from awaitBind onward; a ConnectionBind succeeds only if stopping this timer works,
     * and a timeout sets it back to null.
     */
    private TimeoutTimer _receiveConnectionBindTimer = null;
    private TransportAddress _peerAddress;
    private Server _server;
    private TransportAddress _serverAddress;
    private TcpSocket _socket;
    /**
     * Unknown, Control or ClientData; it decides which requests are accepted and whether received
     * bytes are parsed as STUN or relayed.
     */
    private TURNTcpConnectionType _type;
    private VirtualTcpSocket _virtualSocket;

    /* Private Methods */
    private void doReceive()
    {
        // Once the socket has closed the loop ends here, since receiveComplete comes back through
        // this check.
        if (!getIsClosed())
        {
            receive();
        }
    }

    /* Public Properties */
    public TransportAddress getClientAddress()
    {
        return _clientAddress;
    }

    public long getConnectionId()
    {
        return _connectionId;
    }

    public boolean getIsClosed()
    {
        // True when whichever socket is present has closed; with both sockets null it is false.
        return (getSocket() != null && getSocket().getIsClosed()) ||
            (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

    public TransportAddress getPeerAddress()
    {
        return _peerAddress;
    }

    public Server getServer()
    {
        return _server;
    }

    public TransportAddress getServerAddress()
    {
        return _serverAddress;
    }

    public TcpSocket getSocket()
    {
        return _socket;
    }

    public TURNTcpConnectionType getType()
    {
        return _type;
    }

    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }

    /* Event Handlers */
    final void onConnectFailure(TcpConnectFailureArgs args)
    {
        // The state is the TURNTcpConnectState handed to TcpConnectArgs in processConnectRequest,
        // so it still holds the original request and the process callback.
        TURNTcpConnectState state = (TURNTcpConnectState)args.getState();
        STUNConnectRequest request = state.getRequest();

        if (args.getTimedOut())
        {
            Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection timed out.",
                new String[]{getClientAddress().toString(), getPeerAddress().toString()});
        }
        else
        {
            Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection failed ({2}).",
                new String[]{getClientAddress().toString(), getPeerAddress().toString(), args.getException().getMessage()});
        }

        // Delete peer address.
        setPeerAddress(null);
        // Clearing the peer address and id lets the client try another Connect, since
        // processConnectRequest rejects any request while a peer address is set; awaitBind never
        // ran, so nothing is registered with the server.
        setConnectionId(-1);

        // Return error to client.
        state.setResponse(getServer().createExceptionResponse(
            request, getClientAddress(), new STUNConnectionTimeoutOrFailureException()));
        // Delivers the error through the same path as a successful connect, so AfterConnect fires
        // either way.
        processConnectRequestCallback(state);
    }

    final void onConnectSuccess(TcpConnectSuccessArgs args)
    {
        TURNTcpConnectState state = (TURNTcpConnectState)args.getState();

        STUNConnectRequest request = state.getRequest();

        // Return success to client.
        if (Log.getIsDebugEnabled())
        {
            Log.debugFormat("Processed TCP connect request from {0} to {1}.",
                new String[]{getClientAddress().toString(), getPeerAddress().toString()});
        }

        // The client must echo this connection id in the ConnectionBind it sends on a new TCP
        // connection.
        STUNConnectResponse response = new STUNConnectResponse(request.getTransactionId(), true);
        response.setConnectionId(new STUNConnectionIdAttribute(getConnectionId()));
        state.setResponse(response);

        // Started before processConnectRequestCallback so the timer already exists by the time the
        // client can send ConnectionBind after reading the success response. The allocation's
        // socket is now connected to the peer.
        awaitBind(new TURNTcpConnection(getServer(), _allocation.getSocket(), null));

        processConnectRequestCallback(state);
    }

    /**
     * A peer connected to the relayed address (RFC 6062 5.3): without a permission for it, or
     * while this control connection has a peer, it is closed; else the client gets a
     * ConnectionAttempt indication.
     */
    final void acceptPeer(TcpSocket socket, VirtualTcpSocket virtualSocket) throws IOException
    {
        // Wrapping the socket first gives the peer's remote address through getClientAddress,
        // which the permission check needs.
        TURNTcpConnection peerConnection = new TURNTcpConnection(getServer(), socket, virtualSocket);
        // One peer at a time per control connection: a peer is refused while a Connect or an
        // earlier accepted peer still holds the peer address, or when its IP has no permission on
        // the allocation; the refused socket is closed and nothing is registered.
        if (getPeerAddress() != null || !_allocation.hasPermission(peerConnection.getClientAddress().getIPAddress()))
        {
            if (socket != null)
            {
                socket.close();
            }
            else
            {
                virtualSocket.close();
            }
            return;
        }
        setPeerAddress(peerConnection.getClientAddress());
        // The id is built from four random bytes and stays set until a bind timeout resets it to
        // -1.
        setConnectionId(BitAssistant.toLongFromIntegerNetwork(Crypto.secureRandom(4), 0));
        awaitBind(peerConnection);

        STUNConnectionAttemptIndication indication = new STUNConnectionAttemptIndication();
        indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(getPeerAddress().getIPAddress(), getPeerAddress().getPort(), indication.getTransactionId()));
        indication.setConnectionId(new STUNConnectionIdAttribute(getConnectionId()));
        // The indication goes out unsigned on this control connection; the client answers by
        // opening a new connection whose ConnectionBind carries this id.
        sendResponse(indication);
    }

    /**
     * Keeps the peer connection and its id for ConnectionBind, which must come within 30 seconds.
     */
    private void awaitBind(TURNTcpConnection peerConnection)
    {
        // The timer calls receiveConnectionBindTimeout with null state if no ConnectionBind stops
        // it within 30 seconds.
        _peerConnection = peerConnection;
        _receiveConnectionBindTimer = new TimeoutTimer(new SingleAction()
        {
            public void invoke(Object state)
            {
                receiveConnectionBindTimeout(state);
            }
        }, null);
        _receiveConnectionBindTimer.start(30000); // 30 seconds
        // The server files this connection under getConnectionId, so callers must set the id
        // before calling here.
        getServer().addTcpConnection(this);
    }

    /* Private Methods */
    private void process(STUNMessage message, SingleAction action)
    {
        // Process message.
        STUNMessage response = null;
        // Stays null unless a handler produced a signing key; the response is signed only when it
        // is non-null.
        byte[] messageIntegrityKey = null;
        try
        {
            // The same args object goes to the before and after events of whichever request is
            // handled.
            ServerEventArgs args = new ServerEventArgs(getServer(), getClientAddress());

            if (message instanceof STUNAllocateRequest)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Processing TCP allocate request from {0}.", new String[]{getClientAddress().toString()});
                }

                // Validate request.
                TURNTcpConnectionType type = getType();
                // This null-safe pattern means the type is not Unknown; only a fresh connection
                // may allocate, so a second Allocate on the same connection is a bad request.
                if (type == null ? type != TURNTcpConnectionType.Unknown : !type.equals(TURNTcpConnectionType.Unknown))
                {
                    throw new STUNBadRequestException();
                }
                // The type is set before the BeforeAllocate event, so the connection stays Control
                // even when a handler cancels the allocate.
                setType(TURNTcpConnectionType.Control);

                // Raise BeforeAllocate event.
                args.setAllocateInfo(new AllocateInfo(message));
                if (getServer().raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Tcp, args))
                {
                    Holder messageIntegrityKeyHolder = new Holder(null);
                    Holder allocationHolder = new Holder(null);

                    response = getServer().processAllocateRequest(
                        (STUNAllocateRequest)message,
                        ProtocolType.Tcp,
                        getServerAddress(),
                        null,
                        null,
                        getClientAddress(),
                        messageIntegrityKeyHolder,
                        allocationHolder);

                    messageIntegrityKey = (byte[])messageIntegrityKeyHolder.getValue();
                    TURNAllocation allocation = (TURNAllocation)allocationHolder.getValue();
                    // The allocation is linked only when the server returns a TCP allocation;
                    // otherwise _allocation stays null and a later Connect fails with an
                    // allocation mismatch.
                    if (allocation instanceof TURNTcpAllocation)
                    {
                        _allocation = (TURNTcpAllocation)allocation;
                        _allocation.setConnection(this);
                    }
                    args.setAllocateInfo(new AllocateInfo(message, response));

                    // Raise AfterAllocate event.
                    getServer().raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Tcp, args);

                    if (Log.getIsDebugEnabled())
                    {
                        Log.debugFormat("Processed TCP allocate request from {0}.", new String[]{getClientAddress().toString()});
                    }
                }
                else
                {
                    response = getServer().createErrorResponse(
                        message,
                        getClientAddress(),
                        args.getCancelledError());
                }
            }
            else if (message instanceof STUNRefreshRequest)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Processing TCP refresh request from {0}.", new String[]{getClientAddress().toString()});
                }

                // Validate request.
                TURNTcpConnectionType type = getType();
                // Refresh, CreatePermission and Connect are accepted only on a connection that has
                // already allocated.
                if (type == null ? type != TURNTcpConnectionType.Control : !type.equals(TURNTcpConnectionType.Control))
                {
                    throw new STUNBadRequestException();
                }

                // Raise BeforeRefresh event.
                args.setRefreshInfo(new RefreshInfo(message));
                if (getServer().raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Tcp, args))
                {
                    Holder messageIntegrityKeyHolder = new Holder(null);
                    response = getServer().processRefreshRequest(
                        (STUNRefreshRequest)message,
                        getClientAddress(),
                        messageIntegrityKeyHolder);
                    messageIntegrityKey = (byte[])messageIntegrityKeyHolder.getValue();
                    args.setRefreshInfo(new RefreshInfo(message, response));

                    // Raise AfterRefresh event.
                    getServer().raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Tcp, args);

                    if (Log.getIsDebugEnabled())
                    {
                        Log.debugFormat("Processed TCP refresh request from {0}.", new String[]{getClientAddress().toString()});
                    }
                }
                else
                {
                    response = getServer().createErrorResponse(
                        message,
                        getClientAddress(),
                        args.getCancelledError());
                }
            }
            else if (message instanceof STUNCreatePermissionRequest)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Processing TCP create-permission request from {0}.", new String[]{getClientAddress().toString()});
                }

                // Validate request.
                TURNTcpConnectionType type = getType();
                if (type == null ? type != TURNTcpConnectionType.Control : !type.equals(TURNTcpConnectionType.Control))
                {
                    throw new STUNBadRequestException();
                }

                // Raise BeforeCreatePermission event.
                args.setCreatePermissionInfo(new CreatePermissionInfo(message));
                if (getServer().raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Udp, args))
                {
                    Holder messageIntegrityKeyHolder = new Holder(null);
                    response = getServer().processCreatePermissionRequest(
                        (STUNCreatePermissionRequest)message,
                        getClientAddress(),
                        messageIntegrityKeyHolder);
                    messageIntegrityKey = (byte[])messageIntegrityKeyHolder.getValue();
                    args.setCreatePermissionInfo(new CreatePermissionInfo(message, response));

                    // Raise AfterCreatePermission event.
                    getServer().raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Udp, args);

                    if (Log.getIsDebugEnabled())
                    {
                        Log.debugFormat("Processed TCP create-permission request from {0}.", new String[]{getClientAddress().toString()});
                    }
                }
                else
                {
                    response = getServer().createErrorResponse(
                        message,
                        getClientAddress(),
                        args.getCancelledError());
                }
            }
            else if (message instanceof STUNConnectRequest)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Processing TCP connect request from {0}.", new String[]{getClientAddress().toString()});
                }

                // Validate request.
                TURNTcpConnectionType type = getType();
                if (type == null ? type != TURNTcpConnectionType.Control : !type.equals(TURNTcpConnectionType.Control))
                {
                    throw new STUNBadRequestException();
                }

                // Raise BeforeConnect event.
                args.setConnectInfo(new ConnectInfo(message));
                if (getServer().raiseBeforeEvent(EventType.BeforeConnect, ProtocolType.Tcp, args))
                {
                    // The state carries the request, the server args and this method's action to
                    // the async connect outcome.
                    TURNTcpConnectState state = new TURNTcpConnectState();
                    state.setRequest((STUNConnectRequest)message);
                    state.setResponse(null);
                    state.setServerArgs(args);
                    state.setCallback(action);

                    Holder messageIntegrityKeyHolder = new Holder(null);
                    processConnectRequest(state, messageIntegrityKeyHolder);
                    messageIntegrityKey = (byte[])messageIntegrityKeyHolder.getValue();

                    // Returning skips the response and signing steps below; the response reaches
                    // the action later through processConnectRequestCallback, and an exception
                    // thrown here is still answered at once by the catch block.
                    return;
                }
                else
                {
                    response = getServer().createErrorResponse(
                        message,
                        getClientAddress(),
                        args.getCancelledError());
                }
            }
            else if (message instanceof STUNConnectionBindRequest)
            {
                if (Log.getIsDebugEnabled())
                {
                    Log.debugFormat("Processing TCP connection-bind request from {0}.", new String[]{getClientAddress().toString()});
                }

                // Validate request.
                TURNTcpConnectionType type = getType();
                if (type == null ? type != TURNTcpConnectionType.Unknown : !type.equals(TURNTcpConnectionType.Unknown))
                {
                    throw new STUNBadRequestException();
                }
                // The type becomes ClientData before the nonce and authentication checks, so any
                // later request on this connection fails the Unknown check whether or not this
                // bind succeeds.
                setType(TURNTcpConnectionType.ClientData);

                // Raise BeforeConnectionBind event.
                args.setConnectionBindInfo(new ConnectionBindInfo(message));
                if (getServer().raiseBeforeEvent(EventType.BeforeConnectionBind, ProtocolType.Tcp, args))
                {
                    Holder messageIntegrityKeyHolder = new Holder(null);
                    response = processConnectionBindRequest(
                        (STUNConnectionBindRequest)message, messageIntegrityKeyHolder);
                    messageIntegrityKey = (byte[])messageIntegrityKeyHolder.getValue();

                    // Raise AfterConnectionBind event.
                    args.setConnectionBindInfo(new ConnectionBindInfo(message, response));
                    getServer().raiseAfterEvent(EventType.AfterConnectionBind, ProtocolType.Tcp, args);

                    if (Log.getIsDebugEnabled())
                    {
                        Log.debugFormat("Processed TCP connection-bind request from {0}.", new String[]{getClientAddress().toString()});
                    }
                }
                else
                {
                    response = getServer().createErrorResponse(
                        message,
                        getClientAddress(),
                        args.getCancelledError());
                }
            }
        }
        catch (Exception ex)
        {
            // Exception responses are not signed.
            messageIntegrityKey = null;

            // Return exception to client.
            STUNMessageType messageType = message.getMessageType();
            // Indications get no reply, so response stays null; requests of types with no branch
            // above also leave it null, and the action then receives null.
            if (messageType == null ? messageType != STUNMessageType.Indication : !messageType.equals(STUNMessageType.Indication))
            {
                response = getServer().createExceptionResponse(message, getClientAddress(), ex);
            }
        }

        // Sign response if necessary.
        if (messageIntegrityKey != null)
        {
            try
            {
                // When building the signed attributes throws, the unsigned exception response
                // below replaces the response.
                response.setMessageIntegrity(new STUNMessageIntegrityAttribute(messageIntegrityKey));
                response.setFingerprint(new STUNFingerprintAttribute());
            }
            catch (Exception ex)
            {
                // Return exception to client.
                STUNMessageType messageType = message.getMessageType();
                if (messageType == null ? messageType != STUNMessageType.Indication : !messageType.equals(STUNMessageType.Indication))
                {
                    response = getServer().createExceptionResponse(message, getClientAddress(), ex);
                }
            }
        }

        // Return response to client.
        action.invoke(response);
    }

    private void processBuffer(byte[] input)
    {
        // ClientData connections carry raw application bytes with no STUN parsing; bytes that
        // arrive before a callback is set are not kept.
        if (getType() == null ? getType() == TURNTcpConnectionType.ClientData : getType().equals(TURNTcpConnectionType.ClientData))
        {
            if (_clientDataCallback != null)
            {
                _clientDataCallback.invoke(input);
            }
        }
        else
        {
            _receiveBuffer.addRange(input);
            IntegerHolder bytesParsed = new IntegerHolder(0);
            // parseBytes stores the consumed length in bytesParsed; when it returns null, the
            // remaining bytes wait in the buffer for the next chunk. Example: 120 buffered bytes
            // holding a 100-byte message and 20 bytes of the next give one message, removeRange(0,
            // 100), then null with 20 bytes kept.
            STUNMessage stunMessage = STUNMessage.parseBytes(_receiveBuffer.toArray(), bytesParsed);

            while (stunMessage != null)
            {
                // Each complete message is taken from the buffer in turn, so a chunk holding
                // several complete messages has all of them processed.
                _receiveBuffer.removeRange(0, bytesParsed.getValue());

                // Connect requests answer asynchronously, so the callback sends each response
                // whenever it arrives; a send failure is swallowed so parsing continues.
                process(stunMessage, new SingleAction()
                {
                    public void invoke(Object state)
                    {
                        invoke((STUNMessage)state);
                    }

                    public void invoke(STUNMessage message)
                    {
                        try
                        {
                            processBufferCallback(message);
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                });
                stunMessage = STUNMessage.parseBytes(_receiveBuffer.toArray(), bytesParsed);
            }
        }
    }

    final void processBufferCallback(STUNMessage message) throws IOException
    {
        // A null message means there is no reply, as for indications or unhandled request types.
        if (message != null)
        {
            sendResponse(message);

            // A bound data connection's response goes out before any peer data (RFC 6062 5.4).
            if (_peerConnection != null && TURNTcpConnectionType.ClientData.equals(getType()))
            {
                _peerConnection.startListening();
            }
        }
    } 

    private STUNMessage processConnectionBindRequest(STUNConnectionBindRequest request, Holder messageIntegrityKeyHolder)
        throws STUNBadRequestException, STUNStaleNonceException, STUNUnauthorizedException
    {
        // Check nonce.
        getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);

        // Authenticate request if necessary.
        getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, messageIntegrityKeyHolder);

        // Retrieve attributes and validate request.
        STUNConnectionIdAttribute connectionIdAttribute = request.getConnectionId();

        if (connectionIdAttribute == null)
        {
            throw new STUNBadRequestException();
        }

        // Get connection associated with ConnectionId.
        Holder connectionHolder = new Holder(null);
        // Only connections registered by awaitBind and not yet removed by a timeout can be found
        // by the id the client sent.
        boolean result = getServer().tryGetTcpConnection(connectionIdAttribute.getConnectionId(), connectionHolder);
        TURNTcpConnection connection = (TURNTcpConnection)connectionHolder.getValue();

        if (!result)
        {
            throw new STUNBadRequestException();
        }

        // Update connection with client data callback.
        if (!connection.updateWithClientDataConnection(this))
        {
            // False when the control connection has no bind timer running or stopping it fails; a
            // target that is not Control throws instead, and process turns that into an exception
            // response.
            throw new STUNBadRequestException();
        }

        // Create response.
        STUNConnectionBindResponse response = new STUNConnectionBindResponse(request.getTransactionId(), true);

        return response;
    }

    private void processConnectRequest(TURNTcpConnectState state, Holder messageIntegrityKeyHolder)
        throws STUNAllocationMismatchException, STUNBadRequestException, STUNConnectionAlreadyExistsException,
            STUNStaleNonceException, STUNUnauthorizedException
    {
        // Authenticate request if necessary.
        STUNConnectRequest request = state.getRequest();
        // The nonce is checked before authentication, and authentication fills the holder with the
        // key process later uses to sign.
        getServer().checkNonce(request, getClientAddress(), RelayOperation.Allocate);
        getServer().authenticate(request, getClientAddress(), RelayOperation.Allocate, messageIntegrityKeyHolder);

        // Check allocation.
        if (_allocation == null)
        {
            // Set only when this connection's Allocate produced a TCP allocation.
            throw new STUNAllocationMismatchException();
        }

        // Retrieve attributes and validate request.
        STUNXorPeerAddressAttribute xorPeerAddressAttribute = request.getXorPeerAddress();

        if (xorPeerAddressAttribute == null)
        {
            throw new STUNBadRequestException();
        }

        TransportAddress peerAddress = new TransportAddress(
            xorPeerAddressAttribute.getIPAddress(),
            xorPeerAddressAttribute.getPort());

        // Check peer address uniqueness.
        if (getPeerAddress() != null)
        {
            if (Log.getIsErrorEnabled())
            {
                Log.errorFormat("Could not process TCP connect request for {0} to {1} - connection already exists to {2}.",
                    new String[]{getClientAddress().toString(), peerAddress.toString(), getPeerAddress().toString()});
            }

            // One Connect per control connection: the peer address stays set until the connect
            // fails or the bind times out.
            throw new STUNConnectionAlreadyExistsException();
        } 

        // Update peer address.
        setPeerAddress(peerAddress);
        // The id is chosen before connecting; the success response returns it and onConnectFailure
        // resets it to -1.
        setConnectionId(BitAssistant.toLongFromIntegerNetwork(Crypto.secureRandom(4), 0));

        // Connect to peer asynchronously.
        TcpConnectArgs args = new TcpConnectArgs(
            getPeerAddress().getIPAddress(),
            getPeerAddress().getPort(),
            state);
        // After 30 seconds the attempt fails and onConnectFailure sees getTimedOut true.
        args.setTimeout(30000);
        args.setOnSuccess(new SingleAction()
            {
                public void invoke(Object state)
                {
                    onConnectSuccess((TcpConnectSuccessArgs)state);
                }
            });
        args.setOnFailure(new SingleAction()
            {
                public void invoke(Object state)
                {
                    onConnectFailure((TcpConnectFailureArgs)state);
                }
            });

        // The allocation's socket makes the outgoing connection, which is why onConnectSuccess
        // wraps _allocation.getSocket() as the peer connection.
        _allocation.connect(args);
    }

    private void processConnectRequestCallback(TURNTcpConnectState result)
    {
        // Raise AfterConnect event.
        result.getServerArgs().setConnectInfo(new ConnectInfo(result.getRequest(), result.getResponse()));
        getServer().raiseAfterEvent(EventType.AfterConnect, ProtocolType.Tcp, result.getServerArgs());

        if (Log.getIsDebugEnabled())
        {
            Log.debugFormat("Processed TCP connect request from {0}.", new String[]{getClientAddress().toString()});
        }

        // The callback is the action process received; for requests parsed by processBuffer it
        // sends this response on the control connection.
        result.getCallback().invoke(result.getResponse());
    }

    private void receive()
    {
        try
        {
            if (_tcpReceiveArgs == null)
            {
                // Null state: the callbacks reach this instance through the inner classes made in
                // the constructor.
                TcpReceiveArgs args = new TcpReceiveArgs(null);
                args.setOnSuccess(_receiveSuccessEvent);
                args.setOnFailure(_receiveFailureEvent);
                args.setOnComplete(_receiveCompleteEvent);

                _tcpReceiveArgs = args;
            }

            if (getSocket() != null)
            {
                // The real socket wins when present; the virtual socket is used only when there is
                // no real one.
                getSocket().receiveAsync(_tcpReceiveArgs);
            }
            else
            {
                getVirtualSocket().receiveAsync(_tcpReceiveArgs);
            }
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug(StringExtensions.format("Could not receive on server TCP socket. {0}", ex.getMessage()));
            }

            // Closing makes getIsClosed true, so receiveComplete and doReceive stop restarting the
            // loop.
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
        }
    }

    final void receiveComplete(TcpReceiveCompleteArgs args)
    {
        // Each finished receive starts the next one here until the socket closes.
        if (!getIsClosed())
        {
            doReceive();
        }
    }

    final void receiveConnectionBindTimeout(Object data)
    {
        if (Log.getIsErrorEnabled())
        {
            Log.errorFormat("Peer data connection from {0} to {1} has timed out and is being removed.",
                new String[]{getClientAddress().toString(), getPeerAddress().toString()});
        }

        // Unregistering makes a late ConnectionBind with this id fail its lookup with a bad
        // request.
        getServer().removeTcpConnection(getConnectionId());
        setPeerAddress(null);
        setConnectionId(-1);
        if (_peerConnection != null)
        {
            // After a Connect the peer connection is the allocation's own socket, which closes
            // with the allocation; only an accepted peer socket is closed here.
            if (_peerConnection.getSocket() != null && _peerConnection.getSocket() != _allocation.getSocket())
            {
                _peerConnection.getSocket().close();
            }
            else if (_peerConnection.getVirtualSocket() != null)
            {
                _peerConnection.getVirtualSocket().close();
            }
            // The peer address and id were cleared above, so a new Connect or accepted peer can
            // take this control connection's place.
            _peerConnection = null;
        }

        // With the timer null, a later updateWithClientDataConnection returns false.
        _receiveConnectionBindTimer = null;
    }

    final void receiveFailure(TcpReceiveFailureArgs args)
    {
        // Nothing to do; receiveComplete restarts the receive loop.
    }

    final void receiveSuccess(TcpReceiveSuccessArgs args)
    {
        try
        {
            // Exceptions from one chunk are swallowed so the receive loop keeps running.
            processBuffer(args.getBuffer());
        }
        catch (Exception ex)
        {

        }
    } 

    final void relayBufferToPeer(byte[] input)
    {
        // Called by the data connection's callback with bytes from the client; it needs a peer
        // connection already set by awaitBind.
        if (getType() == null ? getType() != TURNTcpConnectionType.Control : !getType().equals(TURNTcpConnectionType.Control))
        {
            throw sneakyThrow(new Exception("Only control connections can relay data to a peer connection."));
        }
        _peerConnection.send(input);
    } 

    private void sendResponse(STUNMessage input) throws IOException
    {
        send(input.getBytes());
    }

    private void send(byte[] bytes)
    {
        // Sends on whichever socket the connection wraps, with the real socket taking precedence.
        if (getSocket() != null)
        {
            getSocket().send(bytes);
        }
        else
        {
            getVirtualSocket().send(bytes);
        }
    }

    private void setClientAddress(TransportAddress value)
    {
        _clientAddress = value;
    }

    private void setConnectionId(long value)
    {
        _connectionId = value;
    }

    private void setPeerAddress(TransportAddress value)
    {
        _peerAddress = value;
    }

    private void setServer(Server value)
    {
        _server = value;
    }

    private void setServerAddress(TransportAddress value)
    {
        _serverAddress = value;
    }

    private void setSocket(TcpSocket value)
    {
        _socket = value;
    }

    private void setType(TURNTcpConnectionType value)
    {
        _type = value;
    }

    private void setVirtualSocket(VirtualTcpSocket value)
    {
        _virtualSocket = value;
    }

    /* Public Methods */
    public void startListening()
    {
        // The lock guards only the flag; doReceive runs outside it, so a second caller returns at
        // once without waiting on the receive.
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            } 
            _listening = true;
        }

        doReceive();
    } 

    public TURNTcpConnection(final Server server, final TcpSocket socket, final VirtualTcpSocket virtualSocket)
    {
        setServer(server);
        setSocket(socket);
        setVirtualSocket(virtualSocket);
        // Every connection starts Unknown with id -1; its first request, or a bind on its control
        // connection, assigns its role.
        setType(TURNTcpConnectionType.Unknown);
        setConnectionId(-1);

        // When socket is null the virtual socket must be non-null, since both addresses are read
        // from it.
        setClientAddress(socket != null ?
                new TransportAddress(socket.getRemoteIPAddress(), socket.getRemotePort()) :
                new TransportAddress(virtualSocket.getRemoteIPAddress(), virtualSocket.getRemotePort()));
        setServerAddress(socket != null ?
                new TransportAddress(socket.getLocalIPAddress(), socket.getLocalPort()) :
                new TransportAddress(virtualSocket.getLocalIPAddress(), virtualSocket.getLocalPort()));

        setPeerAddress(null);

        // Created once so receive can attach the same callbacks to the reused receive args each
        // time.
        _receiveSuccessEvent = new SingleAction()
            {
                public void invoke(Object value)
                {
                    receiveSuccess((TcpReceiveSuccessArgs)value);
                }
            };
        _receiveFailureEvent = new SingleAction()
            {
                public void invoke(Object value)
                {
                    receiveFailure((TcpReceiveFailureArgs)value);
                }
            };
        _receiveCompleteEvent = new SingleAction()
            {
                public void invoke(Object value)
                {
                    receiveComplete((TcpReceiveCompleteArgs)value);
                }
            };
    } 

    public void updateWithClientDataCallback(SingleAction callback)
    {
        // Called on the new data connection and on the peer connection, both of which must already
        // be ClientData.
        if (getType() == null ? getType() != TURNTcpConnectionType.ClientData : !getType().equals(TURNTcpConnectionType.ClientData))
        {
            throw sneakyThrow(new Exception("Only client data connections can be updated with a client data callback."));
        }

        _clientDataCallback = callback;
    }

    public boolean updateWithClientDataConnection(TURNTcpConnection connection)
    {
        if (getType() == null ? getType() != TURNTcpConnectionType.Control : !getType().equals(TURNTcpConnectionType.Control))
        {
            throw sneakyThrow(new Exception("Only control connections can be updated with a client data connection."));
        }

        boolean updated = false;

        // Null when no peer is awaiting a bind, or once a timeout has run.
        if (_receiveConnectionBindTimer != null)
        {
            // Stop timer to allow control connection to receive data.
            if (_receiveConnectionBindTimer.stop())
            {
                _clientDataConnection = connection;
                _clientDataConnection.updateWithClientDataCallback(new SingleAction()
                {
                    public void invoke(Object state)
                    {
                        invoke((byte[])state);
                    } 

                    public void invoke(byte[] input)
                    {
                        try
                        {
                            relayBufferToPeer(input);
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                });
                // Peer data goes to the data connection once its bind response is out.
                _peerConnection.setType(TURNTcpConnectionType.ClientData);
                _peerConnection.updateWithClientDataCallback(new SingleAction()
                {
                    public void invoke(Object state)
                    {
                        // Peer bytes go straight to the client over the bound data connection.
                        _clientDataConnection.send((byte[])state);
                    }
                });
                // The data connection gets the peer so its processBufferCallback can start the
                // peer listening right after the bind response is sent.
                connection._peerConnection = _peerConnection;
                updated = true;
            }
        }

        return updated;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At call sites T is taken as RuntimeException and the erased cast is not checked, so a
        // checked exception escapes undeclared; the RuntimeException return type lets callers
        // write throw sneakyThrow(...), and the method never returns normally.
        throw (T)thrown;
    }
}
