/*
 * Carries STUN/ICE traffic over one TCP connection, which is either a plain TcpSocket or a
 * VirtualTcpSocket; when both are given, the plain socket is used everywhere. startListening
 * begins a receive loop in which listen arms an async receive and the complete callback re-arms it
 * until the socket is closed. Each received buffer passes through postProcess, which unwraps TURN
 * data indications, and then goes to onData as application data, to onRequest as a binding
 * request, or to a pending request matched by its base64 transaction ID. sendData, sendRequest and
 * sendResponse each ask a gate callback first, then wrap the payload in a Send indication through
 * preProcess when a TURN relay is given, then write to the socket. The pending-transaction map is
 * guarded by _transactionsLock and the listening flag by _listeningLock, and the onData, onRequest
 * and send gate callbacks must be set before use because they are invoked without null checks.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.Function3;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;
import fm.TcpSocket;

import java.util.HashMap;

/**
 * Represents a TCP-based message broker for ICE/STUN/TURN.
 */
class ICETcpMessageBroker extends ICEMessageBroker
{
    /**
     * Occurs when not relayed data is received.
     */
    private Action3 _onData;
    /**
     * Occurs when a request is received.
     */
    private Action3 _onRequest;
    /**
     * Occurs when data is being sent.
     */
    private Function3 _onSendData;
    /**
     * Occurs when a request is being sent.
     */
    private SingleFunction _onSendRequest;
    /**
     * Occurs when a response is being sent.
     */
    private SingleFunction _onSendResponse;
    private StreamProtocol _protocol;
    /**
     * Gets the normal TCP socket.
     */
    private TcpSocket _socket;
    /**
     * Gets the virtual TCP socket.
     */
    private VirtualTcpSocket _virtualSocket;

    /**
     * Removes the request's entry from the pending map so that a later message with the same
     * transaction ID is no longer treated as its response. It is called from both the success and
     * the failure paths, and the containsKey check makes a second call for the same request a
     * no-op.
     */
    private void cleanup(STUNMessage stunMessage)
    {
        String transactionIdBase64;
        // Java arrays hash by identity, so the transaction ID bytes are turned into a base64
        // string to get a key with value equality. sendRequest and listenReceiveSuccess build
        // their keys the same way, so all three lookups agree.
        transactionIdBase64 = Convert.toBase64String(stunMessage.getTransactionId());

        synchronized (_transactionsLock)
        {
            if (_pendingTransactions.containsKey(transactionIdBase64))
            {
                HashMapExtensions.remove(_pendingTransactions, transactionIdBase64);
            }
        }
    }

    /**
     * Gate for every receive: once either socket reports closed, no new receive is issued, and
     * that ends the loop started by startListening.
     */
    private void doListen()
    {
        if (!getIsClosed())
        {
            listen();
        }
    }

    /**
     * Gets a value indicating whether this object is closed.
     */
    public boolean getIsClosed()
    {
        // True if any socket that is present reports closed. The constructor rejects the case
        // where both sockets are null, so at least one is always checked.
        if (getSocket() != null)
        {
            if (getSocket().getIsClosed())
            {
                return true;
            }
        }

        if (getVirtualSocket() != null)
        {
            if (getVirtualSocket().getIsClosed())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Occurs when not relayed data is received.
     */
    Action3 getOnData() {
        return _onData;
    }

    /**
     * Occurs when a request is received.
     */
    Action3 getOnRequest() {
        return _onRequest;
    }

    /**
     * Occurs when data is being sent.
     */
    Function3 getOnSendData() {
        return _onSendData;
    }

    /**
     * Occurs when a request is being sent.
     */
    SingleFunction getOnSendRequest() {
        return _onSendRequest;
    }

    /**
     * Occurs when a response is being sent.
     */
    SingleFunction getOnSendResponse() {
        return _onSendResponse;
    }

    StreamProtocol getProtocol() {
        return _protocol;
    }

    /**
     * Gets the normal TCP socket.
     */
    public TcpSocket getSocket() {
        return _socket;
    }

    /**
     * Gets the virtual TCP socket.
     */
    public VirtualTcpSocket getVirtualSocket() {
        return _virtualSocket;
    }

    /**
     * Initializes a new instance of the ICETcpMessageBroker class.
     * @param socket The normal TCP socket.
     * @param virtualSocket The virtual TCP socket.
     * @param protocol The stream protocol.
     */
    public ICETcpMessageBroker(TcpSocket socket, VirtualTcpSocket virtualSocket, StreamProtocol protocol)
    {
        try
        {
            // At least one socket is required. If both are supplied, every send and receive path
            // checks getSocket() first, so the virtual socket is then never used for I/O, though
            // its closed state still counts in getIsClosed.
            if (socket == null && virtualSocket == null)
            {
                // This checked exception is caught below and rethrown unchanged through rethrow,
                // so callers see it although the constructor declares nothing.
                throw new Exception("socket cannot be null.");
            }

            setProtocol(protocol);
            setSocket(socket);
            setVirtualSocket(virtualSocket);

            // Each wrapper adapts the untyped SingleAction callback to a typed handler. Exceptions
            // from the handler stop here and never reach the socket code that raised the event.
            // The three actions are built once and shared by every receive.
            _listenReceiveSuccessEvent = new SingleAction() {
                @Override
                public void invoke(Object o)
                {
                    // A wrong argument type fails on this cast, outside the try below, so a
                    // ClassCastException is not swallowed.
                    invoke((TcpReceiveSuccessArgs)o);
                }

                public void invoke(TcpReceiveSuccessArgs args)
                {
                    try {
                        listenReceiveSuccess(args);
                    } catch (Exception e) {}
                }
            };
            _listenReceiveFailureEvent = new SingleAction() {
                @Override
                public void invoke(Object o)
                {
                    invoke((TcpReceiveFailureArgs)o);
                }

                public void invoke(TcpReceiveFailureArgs args)
                {
                    try {
                        listenReceiveFailure(args);
                    } catch (Exception e) {}
                }
            };
            _listenReceiveCompleteEvent = new SingleAction() {
                @Override
                public void invoke(Object o)
                {
                    invoke((TcpReceiveCompleteArgs)o);
                }

                public void invoke(TcpReceiveCompleteArgs args)
                {
                    try {
                        listenReceiveComplete(args);
                    } catch (Exception e) {}
                }
            };
        }
        catch (Throwable undeclared)
        {
            // rethrow never returns; writing "throw" only satisfies the compiler that this path
            // ends.
            throw rethrow(undeclared);
        }
    }

    /**
     * Arms exactly one async receive. The loop continues because listenReceiveComplete calls
     * doListen, which calls this again. The receive args object is created on the first call and
     * reused for every later receive, so its three callbacks are bound only once.
     */
    private void listen()
    {
        try
        {
            if (_listenArgs == null)
            {
                TcpReceiveArgs listenArgs;
                listenArgs = new TcpReceiveArgs(null);
                listenArgs.setOnSuccess(_listenReceiveSuccessEvent);
                listenArgs.setOnFailure(_listenReceiveFailureEvent);
                listenArgs.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = listenArgs;
            }

            // The plain socket takes precedence; the virtual socket is used only when no plain
            // socket was given.
            if (getSocket() != null)
            {
                getSocket().receiveAsync(_listenArgs);
            }
            else
            {
                getVirtualSocket().receiveAsync(_listenArgs);
            }
        }
        catch (Exception ex)
        {
            // If a receive cannot even be started, the connection is closed. getIsClosed then
            // turns true, which stops the loop and makes later sends fail with "Socket closed."
            if (Log.getIsDebugEnabled())
            {
                Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }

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

    /**
     * Re-arms the receive loop after each receive. doListen declines once the connection is
     * closed, so the loop ends there.
     */
    final void listenReceiveComplete(TcpReceiveCompleteArgs args)
    {
        doListen();
    }

    final void listenReceiveFailure(TcpReceiveFailureArgs args)
    {

    }

    /**
     * Decides where each received buffer goes. Non-STUN data goes to onData. A STUN message whose
     * transaction ID is pending resolves that request. An unmatched binding request goes to
     * onRequest. Any other unmatched STUN message is dropped.
     */
    final void listenReceiveSuccess(TcpReceiveSuccessArgs args)
    {
        byte[] buffer;
        buffer = args.getBuffer();

        TransportAddress remoteAddress;
        // This is the TCP peer's address. For relayed data, postProcess replaces it with the
        // XOR-PEER-ADDRESS carried in the data indication.
        remoteAddress = new TransportAddress(getSocket() != null ? getSocket().getRemoteIPAddress() : getVirtualSocket().getRemoteIPAddress(), getSocket() != null ? getSocket().getRemotePort() : getVirtualSocket().getRemotePort());

        STUNMessage stunMessage;
        boolean wasRelayed;
        {
            Holder bufferHolder;
            bufferHolder = new Holder(buffer);
            Holder addressHolder;
            addressHolder = new Holder(remoteAddress);
            BooleanHolder wasRelayedHolder;
            wasRelayedHolder = new BooleanHolder(false);

            // postProcess writes all three holders on every return path, so the values read back
            // below are always set.
            stunMessage = postProcess(buffer, remoteAddress, bufferHolder, addressHolder, wasRelayedHolder);

            buffer = (byte[])bufferHolder.getValue();
            remoteAddress = (TransportAddress)addressHolder.getValue();
            wasRelayed = wasRelayedHolder.getValue();
        }


        // A null result, including the case where the first parse throws, is treated as
        // application data and passed on with the (possibly unwrapped) buffer.
        if (stunMessage == null)
        {
            getOnData().invoke(buffer, remoteAddress, wasRelayed);
        }
        else
        {
            ICESendRequestArgs sendRequestArgs;
            String transactionIdBase64;
            transactionIdBase64 = Convert.toBase64String(stunMessage.getTransactionId());

            synchronized (_transactionsLock)
            {
                Holder sendRequestArgsHolder;
                sendRequestArgsHolder = new Holder(null);
                boolean tryGetValue;
                // The lookup and its result are taken under the lock because sendRequest and
                // cleanup change the map from other threads.
                tryGetValue = HashMapExtensions.tryGetValue(_pendingTransactions, transactionIdBase64, sendRequestArgsHolder);
                sendRequestArgs = (ICESendRequestArgs)sendRequestArgsHolder.getValue();

                if (tryGetValue == false)
                {
                    sendRequestArgs = null;
                }
            }

            // With no pending request, only binding requests are passed up. Stray responses, or a
            // second response for a transaction already cleaned up, fall through and are ignored.
            if (sendRequestArgs == null)
            {
                if (stunMessage instanceof STUNBindingRequest)
                {
                    getOnRequest().invoke(stunMessage, remoteAddress, wasRelayed);
                }
            }
            else
            {
                // raiseSendRequestSuccess validates the response and raises either success or
                // failure; both remove the pending entry. Complete is raised afterward in either
                // case.
                raiseSendRequestSuccess(sendRequestArgs, stunMessage, remoteAddress);
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * Parses the buffer and unwraps a TURN data indication. For example, an indication carrying a
     * peer's binding request sets the holders to the inner bytes, the peer's XOR-PEER-ADDRESS and
     * true, and returns the parsed inner request. For any other message, or a failed parse, the
     * holders get the original buffer, address and false.
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress remoteAddress, Holder bufferHolder, Holder remoteAddressHolder, BooleanHolder wasRelayedHolder)
    {
        STUNMessage stunMessage;
        stunMessage = null;

        try
        {
            stunMessage = STUNMessage.parseBytes(buffer);
            if (stunMessage instanceof STUNDataIndication)
            {
                STUNDataAttribute dataAttribute;
                dataAttribute = stunMessage.getData();

                STUNXorPeerAddressAttribute xorPeerAddressAttribute;
                xorPeerAddressAttribute = stunMessage.getXorPeerAddress();

                bufferHolder.setValue(dataAttribute.getData());
                remoteAddressHolder.setValue(new TransportAddress(xorPeerAddressAttribute.getIPAddress(), xorPeerAddressAttribute.getPort()));
                wasRelayedHolder.setValue(true);

                // If this second parse throws, the catch below restores the original buffer,
                // address and false, and the data indication itself is returned as the message.
                stunMessage = STUNMessage.parseBytes((byte[])bufferHolder.getValue());

                return stunMessage;
            }
        }
        catch (Exception ex)
        {
            //Do nothing.
        }

        bufferHolder.setValue(buffer);
        remoteAddressHolder.setValue(remoteAddress);
        wasRelayedHolder.setValue(false);

        return stunMessage;
    }

    /**
     * Wraps an outgoing payload for TURN. When a relay is given, the payload becomes the DATA
     * attribute of a new Send indication, the real destination goes into XOR-PEER-ADDRESS, and the
     * output address becomes the relay. Without a relay, both inputs pass through unchanged.
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress turnRelay, Holder bufferHolder, Holder addressHolder)
    {
        if (turnRelay != null)
        {
            STUNSendIndication sendIndication;
            sendIndication = new STUNSendIndication();
            // The attribute is built with the indication's own transaction ID, which STUN uses
            // when XOR-encoding IPv6 addresses.
            sendIndication.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), sendIndication.getTransactionId()));
            sendIndication.setData(new STUNDataAttribute(buffer));

            bufferHolder.setValue(sendIndication.getBytes());
            addressHolder.setValue(turnRelay);
        }
        else
        {
            bufferHolder.setValue(buffer);
            addressHolder.setValue(address);
        }
    }

    /**
     * Returns true when no before-send handler is set. A handler that sets Cancel makes
     * sendRequest skip everything else: nothing is registered or sent, and no failure or complete
     * callback is raised.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        boolean continueSend;
        continueSend = true;

        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs beforeSendArgs;
            beforeSendArgs = new ICESendRequestBeforeSendArgs();
            beforeSendArgs.setMessageBroker(this);
            beforeSendArgs.setRequest(sendRequestArgs.getRequest());
            beforeSendArgs.setAddress(sendRequestArgs.getAddress());
            beforeSendArgs.setAttempt(sendRequestArgs.getAttempt());
            beforeSendArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            beforeSendArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            beforeSendArgs.setCancel(false);

            sendRequestArgs.getOnBeforeSend().invoke(beforeSendArgs);
            if (beforeSendArgs.getCancel())
            {
                continueSend = false;
            }
        }

        return continueSend;
    }

    /**
     * Raised last on every terminal path of a request: after success, after failure and after a
     * stop.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs completeArgs;
            completeArgs = new ICESendRequestCompleteArgs();
            completeArgs.setMessageBroker(this);
            completeArgs.setRequest(sendRequestArgs.getRequest());
            completeArgs.setAddress(sendRequestArgs.getAddress());
            completeArgs.setAttempt(sendRequestArgs.getAttempt());
            completeArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            completeArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            completeArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());

            sendRequestArgs.getOnComplete().invoke(completeArgs);
        }
    }

    /**
     * The pending entry is removed before the handler runs, so a response that arrives for this
     * transaction afterward is no longer matched. stopped is true only when the onSendRequest gate
     * declined the send.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception exception, boolean stopped)
    {
        cleanup(sendRequestArgs.getRequest());

        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs failureArgs;
            failureArgs = new ICESendRequestFailureArgs();
            failureArgs.setMessageBroker(this);
            failureArgs.setRequest(sendRequestArgs.getRequest());
            failureArgs.setAddress(sendRequestArgs.getAddress());
            failureArgs.setAttempt(sendRequestArgs.getAttempt());
            failureArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            failureArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            failureArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            failureArgs.setException(exception);
            failureArgs.setStopped(stopped);

            sendRequestArgs.getOnFailure().invoke(failureArgs);
        }
    }

    /**
     * A received message that matches a pending transaction becomes success only if
     * validateResponse returns null. Otherwise it becomes a failure carrying the validation
     * exception, with stopped false. Both branches remove the pending entry.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        Exception exception;
        exception = validateResponse(sendRequestArgs, response, remoteAddress);
        if (exception == null)
        {
            cleanup(sendRequestArgs.getRequest());

            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs successArgs;
                successArgs = new ICESendRequestSuccessArgs();
                successArgs.setMessageBroker(this);
                successArgs.setRequest(sendRequestArgs.getRequest());
                successArgs.setAddress(sendRequestArgs.getAddress());
                successArgs.setAttempt(sendRequestArgs.getAttempt());
                successArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                successArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
                successArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                successArgs.setResponse(response);
                successArgs.setRemoteAddress(remoteAddress);

                sendRequestArgs.getOnSuccess().invoke(successArgs);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, exception, false);
        }
    }

    /**
     * Response callbacks involve no pending map, because a response awaits no reply. This one is
     * raised after either success or failure.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs completeArgs;
            completeArgs = new ICESendResponseCompleteArgs();
            completeArgs.setResponse(sendResponseArgs.getResponse());
            completeArgs.setAddress(sendResponseArgs.getAddress());
            completeArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            completeArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());

            sendResponseArgs.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception exception)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs failureArgs;
            failureArgs = new ICESendResponseFailureArgs();
            failureArgs.setResponse(sendResponseArgs.getResponse());
            failureArgs.setAddress(sendResponseArgs.getAddress());
            failureArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            failureArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            failureArgs.setException(exception);

            sendResponseArgs.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs successArgs;
            successArgs = new ICESendResponseSuccessArgs();
            successArgs.setResponse(sendResponseArgs.getResponse());
            successArgs.setAddress(sendResponseArgs.getAddress());
            successArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            successArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());

            sendResponseArgs.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Returns the number of bytes written, which includes any Send indication wrapping, or -1 when
     * the gate declines, the connection is closed, or the write throws. For example, a 100-byte
     * payload sent through a relay reports the length of the whole indication, which is more than
     * 100.
     */
    public int sendData(byte[] data, TransportAddress remoteAddress, TransportAddress turnRelay)
    {
        try
        {
            if (data == null)
            {
                throw new Exception("buffer cannot be null.");
            }

            if (remoteAddress == null)
            {
                throw new Exception("address cannot be null.");
            }

            int length;
            length = -1;

            // The gate's result is unboxed, so it must be a non-null Boolean. A false result skips
            // the send and leaves the length at -1.
            if ((Boolean)getOnSendData().invoke(data, remoteAddress, turnRelay))
            {
                if (getIsClosed() == false)
                {
                    try
                    {
                        Holder bufferHolder;
                        bufferHolder = new Holder(data);
                        Holder addressHolder;
                        addressHolder = new Holder(remoteAddress);

                        preProcess(data, remoteAddress, turnRelay, bufferHolder, addressHolder);

                        data = (byte[])bufferHolder.getValue();
                        remoteAddress = (TransportAddress)addressHolder.getValue();

                        if (getSocket() != null)
                        {
                            getSocket().send(data);
                        }
                        else
                        {
                            getVirtualSocket().send(data);
                        }

                        // The length is taken after preProcess, so it measures the bytes actually
                        // written, not the caller's payload.
                        length = ArrayExtensions.getLength(data);
                    }
                    catch (Exception ex)
                    {
                        if (Log.getIsDebugEnabled())
                        {
                            Log.debug("Could not send on socket.", ex);
                        }

                        // A failed write closes the connection. That stops the receive loop and
                        // makes later sends return -1 or fail with "Socket closed."
                        if (getSocket() != null)
                        {
                            getSocket().close();
                        }
                        else
                        {
                            getVirtualSocket().close();
                        }

                        length = -1;
                    }
                }
            }

            return length;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    /**
     * Runs in this order: before-send hook, onSendRequest gate, closed check, registration in the
     * pending map, TURN wrapping, async write. Only a write failure is hooked on the socket;
     * success arrives later, when listenReceiveSuccess finds a matching response.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs)
    {
        try
        {
            if (sendRequestArgs == null)
            {
                throw new Exception("sendRequestArgs cannot be null.");
            }

            if (raiseSendRequestBeforeSend(sendRequestArgs))
            {
                if ((Boolean)getOnSendRequest().invoke(sendRequestArgs))
                {
                    try
                    {
                        if (getIsClosed())
                        {
                            throw new Exception("Socket closed.");
                        }

                        String transactionIdBase64;
                        transactionIdBase64 = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

                        // The entry is registered before the write so that a response arriving
                        // quickly always finds its transaction.
                        synchronized (_transactionsLock)
                        {
                            HashMapExtensions.getItem(_pendingTransactions).put(transactionIdBase64, sendRequestArgs);
                        }

                        byte[] buffer;
                        buffer = sendRequestArgs.getRequest().getBytes();

                        TransportAddress remoteAddress;
                        remoteAddress = sendRequestArgs.getAddress();

                        {
                            Holder bufferHolder;
                            bufferHolder = new Holder(buffer);
                            Holder remoteAddressHolder;
                            remoteAddressHolder = new Holder(remoteAddress);

                            preProcess(buffer, remoteAddress, sendRequestArgs.getTurnRelay(), bufferHolder, remoteAddressHolder);

                            buffer = (byte[])bufferHolder.getValue();
                            remoteAddress = (TransportAddress)remoteAddressHolder.getValue();
                        }


                        if (getSocket() != null)
                        {
                            TcpSendArgs tcpSendArgs;
                            // The request args travel as the send state, and sendRequestFailure
                            // reads them back through getState.
                            tcpSendArgs = new TcpSendArgs(buffer, sendRequestArgs);
                            tcpSendArgs.setOnFailure(new SingleAction() {
                                @Override
                                public void invoke(Object o)
                                {
                                    invoke((TcpSendFailureArgs)o);
                                }

                                public void invoke(TcpSendFailureArgs args)
                                {
                                    try {
                                        sendRequestFailure(args);
                                    } catch (Exception e) {}
                                }
                            });
                            getSocket().sendAsync(tcpSendArgs);
                        }
                        else
                        {
                            TcpSendArgs tcpSendArgs;
                            tcpSendArgs = new TcpSendArgs(buffer, sendRequestArgs);
                            tcpSendArgs.setOnFailure(new SingleAction() {
                                @Override
                                public void invoke(Object o)
                                {
                                    invoke((TcpSendFailureArgs)o);
                                }

                                public void invoke(TcpSendFailureArgs args)
                                {
                                    try {
                                        sendRequestFailure(args);
                                    } catch (Exception e) {}
                                }
                            });
                            getVirtualSocket().sendAsync(tcpSendArgs);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure before or during sendAsync ends the request here. If it
                        // happened before registration, the cleanup inside raiseSendRequestFailure
                        // finds no entry and does nothing.
                        raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
                        raiseSendRequestComplete(sendRequestArgs);
                    }
                }
                else
                {
                    // The gate declined, so the failure is marked as stopped. No entry was
                    // registered and nothing was written.
                    raiseSendRequestFailure(sendRequestArgs, new Exception("Request stopped before sending."), true);
                    raiseSendRequestComplete(sendRequestArgs);
                }
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    /**
     * Handles a failed async write of a request. If the connection has closed meanwhile, the
     * socket's exception is replaced, and the caller sees "Could not send request. Socket closed."
     * Failure, which includes cleanup, is raised, then complete.
     */
    final void sendRequestFailure(TcpSendFailureArgs timeoutArgs)
    {
        ICESendRequestArgs sendRequestArgs;
        sendRequestArgs = (ICESendRequestArgs)timeoutArgs.getState();
        Exception exception;
        exception = timeoutArgs.getException();

        if (getIsClosed())
        {
            exception = new Exception("Socket closed.");
        }

        raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", exception.getMessage()), exception), false);

        raiseSendRequestComplete(sendRequestArgs);
    }

    /**
     * Unlike sendRequest, this has no before-send hook and no pending entry. When the gate
     * declines, nothing is sent and no callback is raised. Both the success and failure of the
     * write are hooked, and both end with complete.
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs)
    {
        try
        {
            if (sendResponseArgs == null)
            {
                throw new Exception("sendResponseArgs cannot be null.");
            }

            if ((Boolean)getOnSendResponse().invoke(sendResponseArgs))
            {
                try
                {
                    if (getIsClosed())
                    {
                        throw new Exception("Socket closed.");
                    }

                    byte[] buffer;
                    buffer = sendResponseArgs.getResponse().getBytes();

                    TransportAddress remoteAddress;
                    remoteAddress = sendResponseArgs.getAddress();

                    {
                        Holder bufferHolder;
                        bufferHolder = new Holder(buffer);
                        Holder remoteAddressHolder;
                        remoteAddressHolder = new Holder(remoteAddress);

                        preProcess(buffer, remoteAddress, sendResponseArgs.getTurnRelay(), bufferHolder, remoteAddressHolder);

                        buffer = (byte[])bufferHolder.getValue();
                        remoteAddress = (TransportAddress)remoteAddressHolder.getValue();
                    }


                    if (getSocket() != null)
                    {
                        TcpSendArgs tcpSendArgs;
                        // The response args ride along as send state; sendResponseSuccess and
                        // sendResponseFailure read them back through getState.
                        tcpSendArgs = new TcpSendArgs(buffer, sendResponseArgs);
                        tcpSendArgs.setOnSuccess(new SingleAction() {
                            @Override
                            public void invoke(Object o)
                            {
                                invoke((TcpSendSuccessArgs)o);
                            }

                            public void invoke(TcpSendSuccessArgs args)
                            {
                                try {
                                    sendResponseSuccess(args);
                                } catch (Exception e) {}
                            }
                        });
                        tcpSendArgs.setOnFailure(new SingleAction() {
                            @Override
                            public void invoke(Object o)
                            {
                                invoke((TcpSendFailureArgs)o);
                            }

                            public void invoke(TcpSendFailureArgs args)
                            {
                                try {
                                    sendResponseFailure(args);
                                } catch (Exception e) {}
                            }
                        });
                        getSocket().sendAsync(tcpSendArgs);
                    }
                    else
                    {
                        TcpSendArgs tcpSendArgs;
                        tcpSendArgs = new TcpSendArgs(buffer, sendResponseArgs);
                        tcpSendArgs.setOnSuccess(new SingleAction() {
                            @Override
                            public void invoke(Object o)
                            {
                                invoke((TcpSendSuccessArgs)o);
                            }

                            public void invoke(TcpSendSuccessArgs args)
                            {
                                try {
                                    sendResponseSuccess(args);
                                } catch (Exception e) {}
                            }
                        });
                        tcpSendArgs.setOnFailure(new SingleAction() {
                            @Override
                            public void invoke(Object o)
                            {
                                invoke((TcpSendFailureArgs)o);
                            }

                            public void invoke(TcpSendFailureArgs args)
                            {
                                try {
                                    sendResponseFailure(args);
                                } catch (Exception e) {}
                            }
                        });
                        getVirtualSocket().sendAsync(tcpSendArgs);
                    }
                }
                catch (Exception ex)
                {
                    // A synchronous failure, such as a closed connection, is reported right away,
                    // and complete still follows.
                    raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
                    raiseSendResponseComplete(sendResponseArgs);
                }
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    /**
     * As with requests, a closed connection replaces the socket's exception. The message then
     * reads "Could not end sending response. Socket closed."
     */
    final void sendResponseFailure(TcpSendFailureArgs timeoutArgs)
    {
        ICESendResponseArgs sendResponseArgs;
        sendResponseArgs = (ICESendResponseArgs)timeoutArgs.getState();
        Exception exception;
        exception = timeoutArgs.getException();

        if (getIsClosed())
        {
            exception = new Exception("Socket closed.");
        }

        raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not end sending response. {0}", exception.getMessage()), exception));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Success here means only that the write finished; no reply is expected for a response.
     */
    final void sendResponseSuccess(TcpSendSuccessArgs successArgs)
    {
        ICESendResponseArgs sendResponseArgs;
        sendResponseArgs = (ICESendResponseArgs)successArgs.getState();

        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }

    void setOnData(Action3 value) {
        // Must be set before startListening, because listenReceiveSuccess invokes it without a
        // null check for every non-STUN buffer.
        _onData = value;
    }

    void setOnRequest(Action3 value) {
        // Must be set before startListening, because it is invoked without a null check for each
        // unmatched binding request.
        _onRequest = value;
    }

    void setOnSendData(Function3 value) {
        // Must be set before sendData. Its result must be a Boolean, and only true lets the data
        // be written.
        _onSendData = value;
    }

    void setOnSendRequest(SingleFunction value) {
        // Must be set before sendRequest. A false result fails the request with stopped set to
        // true.
        _onSendRequest = value;
    }

    void setOnSendResponse(SingleFunction value) {
        // Must be set before sendResponse. A false result drops the response silently.
        _onSendResponse = value;
    }

    private void setProtocol(StreamProtocol value) {
        _protocol = value;
    }

    private void setSocket(TcpSocket value) {
        _socket = value;
    }

    private void setVirtualSocket(VirtualTcpSocket value) {
        _virtualSocket = value;
    }

    /**
     * Starts the loop at most once. _listening is set only here and never cleared, so later calls
     * return at once, even after the connection has closed.
     */
    public void startListening()
    {
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }

            _listening = true;
        }

        // Called outside the lock so that the first receive is not armed while _listeningLock is
        // held.
        doListen();
    }

    /**
     * Returns null when the response is acceptable, otherwise the exception to report. The checks
     * run in order: response type (binding requests only), transaction ID, then error code. For
     * example, an error response whose code createException does not map yields
     * STUNUnknownErrorCodeException with the message "Server responded with an unknown error code
     * (N)." and that code.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        // Only binding requests have their response type checked; responses to other request types
        // skip this test.
        if (sendRequestArgs.getRequest() instanceof STUNBindingRequest && (response instanceof STUNBindingResponse) == false)
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        int i;
        // The comparison runs over the request ID's length. The response was found by the same
        // base64 key, so normally the two IDs are identical.
        for (i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        STUNMessageType messageType;
        messageType = response.getMessageType();

        // Null-safe equality: a null message type compares null with ErrorResponse, which is
        // false, so the response is accepted.
        if (messageType == null ? messageType == STUNMessageType.ErrorResponse : messageType.equals(STUNMessageType.ErrorResponse))
        {
            STUNErrorCodeAttribute errorAttribute;
            errorAttribute = response.getErrorCode();

            if (errorAttribute != null)
            {
                STUNException exception;
                exception = STUNException.createException(errorAttribute.getCode(), response);

                if (exception == null)
                {
                    exception = new STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(errorAttribute.getCode())), errorAttribute.getCode());
                }

                return exception;
            }
            else
            {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }
        }

        return null;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Because of type erasure this cast has no runtime effect, so any Throwable, checked or
        // not, is thrown unchanged.
        throw (T)thrown;
    }

    /**
     * Maps each base64 transaction ID to the ICESendRequestArgs waiting for its response. Entries
     * are added in sendRequest and removed by cleanup, always while holding _transactionsLock.
     */
    private HashMap _pendingTransactions = new HashMap<>();

    /**
     * Objects that protect access to variables shared by multiple threads.
     */
    private Object _transactionsLock = new Object();
    /**
     * Set once by startListening under _listeningLock so that only one receive loop is ever
     * started.
     */
    private boolean _listening = false;
    private Object _listeningLock = new Object();
    /**
     * Created lazily by the first listen and reused for every later receive.
     */
    private TcpReceiveArgs _listenArgs = null;

    /**
     * Events.
     */
    private SingleAction _listenReceiveSuccessEvent;
    private SingleAction _listenReceiveFailureEvent;
    private SingleAction _listenReceiveCompleteEvent;



}
