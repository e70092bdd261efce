/*
 * Moves STUN and TURN messages, and raw application data, over a UdpSocket or, when that is
 * absent, a VirtualUdpSocket. Outgoing data, requests and responses first pass through a hook, are
 * wrapped in a TURN Send indication when a relay address is given, and then go out on whichever
 * socket is set. Each request is tracked in a map keyed by its Base64 transaction id, with a timer
 * that retransmits using a doubling timeout until a matching response, a send failure or the
 * attempt limit ends it. Incoming datagrams are read in a loop that unwraps TURN Data indications,
 * matches responses to pending requests, passes unmatched binding requests to the request callback
 * and hands non-STUN bytes to the data callback. The send hooks and receive callbacks must be set
 * before sending or listening, and responses are only matched once startListening has run.
 */
package fm.icelink;

import fm.Action4;
import fm.ArrayExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.Function3;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.HashMap;
import java.util.Set;

/**
 * A STUN/TURN message broker for UDP transports.
 * 
 */
class ICEUdpMessageBroker extends ICEMessageBroker
{
  /**
   * Base retransmission interval. sendRequest multiplies it by 2 raised to the capped attempt
   * number and passes the product to TimeoutTimer.start, so attempt 0 waits 100, attempt 1 waits
   * 200 and attempt 4 waits 1600.
   */
  private static int _retransmissionTimeout = 100;

  /**
   * Each send and receive uses exactly one of the two sockets: the UdpSocket whenever it is
   * non-null, otherwise the virtual socket. The constructor rejects the case where both are null.
   */
  private UdpSocket _socket;
  private VirtualUdpSocket _virtualSocket;
  /**
   * Stored for callers through getProtocol; nothing in this class's send or receive paths reads
   * it.
   */
  private StreamProtocol _protocol;

  /**
   * Invoked by listenReceiveSuccess for datagrams that do not parse as STUN. It receives the
   * payload, the sender address, a flag telling whether the bytes were unwrapped from a TURN Data
   * indication, and the socket's discarded packet count.
   */
  private Action4 _onData;
  /**
   * Invoked with the same argument order for STUN binding requests whose transaction id matches no
   * pending request.
   */
  private Action4 _onRequest;
  /**
   * sendData, sendRequest and sendResponse call these hooks without a null check, so each must be
   * set before the matching send method runs. Their Boolean result is unboxed, so it must not be
   * null, and it decides whether sending goes ahead.
   */
  private Function3 _onSendData;
  private SingleFunction _onSendRequest;
  private SingleFunction _onSendResponse;

  /**
   * Key under which each request's retransmission TimeoutTimer is stored in its ICESendRequestArgs
   * dynamic properties, so the response, send-failure and close paths can reach the timer from the
   * args alone.
   */
  private String _timerKey = "fm.icelink.iceUdpMessageBroker.timer";
  /**
   * Keys are the Base64 form of the transaction id bytes, which turns the byte arrays into
   * value-compared strings. A retransmission of the same request reuses the key and overwrites the
   * entry with the same args.
   */
  private HashMap _pendingTransactions = new HashMap(); // <transactionId, ICESendRequestArgs>
  private Object _transactionsLock = new Object(); // lock for working with pending transactions

  private boolean _listening = false; // flag used to determine if the class is already listening
  private Object _listeningLock = new Object(); // lock for working with the listening flag
  /**
   * Created on the first listen and reused for every later receive, so the three handlers are
   * attached only once.
   */
  private UdpReceiveArgs _listenArgs = null;
  /**
   * Adapters built in the constructor that forward receive outcomes to the listenReceive methods.
   * An exception thrown by those methods is caught there and discarded.
   */
  private SingleAction _listenReceiveSuccessEvent;
  private SingleAction _listenReceiveFailureEvent;
  private SingleAction _listenReceiveCompleteEvent;

  /**
   * Removes the pending entry for this request, if present, under the transactions lock. The
   * request's dynamic properties, including any stored timer, are left as they are.
   */
  private void cleanup(STUNMessage request)
  {
    String requestTransactionId = Convert.toBase64String(request.getTransactionId());
        
    // remove from pending transactions
    synchronized (_transactionsLock)
    {
      if (_pendingTransactions.containsKey(requestTransactionId))
      {
        HashMapExtensions.remove(_pendingTransactions, requestTransactionId);
      }
    }
  }

  /**
   * Receive loop. It keeps calling listen while the socket is open, as long as listen reports that
   * a datagram was handled inline. When listen returns false the loop exits, and the next round
   * starts from the receive complete handler, which calls doListen again.
   */
  private void doListen()
  {
    while (!this.getIsClosed())
    {
      if (!listen())
      {
        break;  
      }
    }

    // Once closed, every pending request has all of its dynamic properties unset, including its
    // timer entry, and the map is cleared. This branch itself raises no failure or complete
    // callback for those requests.
    if (this.getIsClosed())
    {
      synchronized (_transactionsLock)
      {
        for (String key : (Set<String>)HashMapExtensions.getKeys(_pendingTransactions))
        {
          ICESendRequestArgs args = (ICESendRequestArgs)HashMapExtensions.getItem(_pendingTransactions).get(key);

          for (String dKey : (Set<String>)HashMapExtensions.getKeys(args.getDynamicProperties()))
          {
            args.unsetDynamicValue(dKey);
          }
        }
        _pendingTransactions.clear();
      }
    }
  }

  /**
   * Gets whether the underlying socket is closed.
   * 
   */
  public boolean getIsClosed()
  {
    // True when either present socket reports closed. A null socket is skipped, so with only one
    // socket set this mirrors that socket's state.
    return (this.getSocket() != null && this.getSocket().getIsClosed()) || (this.getVirtualSocket() != null && this.getVirtualSocket().getIsClosed());
  }

  /**
   * Fires when data is received.
   * 
   */
  Action4 getOnData()
  {
    return _onData;
  }

  /**
   * Fires when a request is received.
   * 
   */
  Action4 getOnRequest()
  {
    return _onRequest;
  }

  /**
   * Executes custom logic when sending data. Returns a value indicating if the data should be sent.
   * 
   */
  Function3 getOnSendData()
  {
    return _onSendData;
  }

  /**
   * Executes custom logic when sending a request. Returns a value indicating if the request should be sent.
   * 
   */
  SingleFunction getOnSendRequest()
  {
    return _onSendRequest;
  }

  /**
   * Executes custom logic when sending a response. Returns a value indicating if the response should be sent.
   * 
   */
  SingleFunction getOnSendResponse()
  {
    return _onSendResponse;
  }

  /**
   * Stream protocol.
   * 
   */
  StreamProtocol getProtocol()
  {
    return _protocol;
  }

  public UdpSocket getSocket()
  {
    return _socket;
  }

  public VirtualUdpSocket getVirtualSocket()
  {
    return _virtualSocket;
  }
      
  /**
   * Initializes a new class instance.
   * 
   */
  public ICEUdpMessageBroker(UdpSocket socket, VirtualUdpSocket virtualSocket, StreamProtocol protocol)
  {
    // At least one socket is required. When both are given, the UdpSocket wins in every send and
    // receive branch.
    if (socket == null && virtualSocket == null)
    {
      // sneakyThrow lets the checked Exception leave the constructor without a throws clause.
      throw sneakyThrow(new Exception("socket cannot be null."));
    }

    setProtocol(protocol);
    setSocket(socket);
    setVirtualSocket(virtualSocket);
    
    // Each adapter overloads invoke. The Object form required by SingleAction casts and delegates
    // to the typed form, which calls the handler and discards any exception.
    _listenReceiveSuccessEvent =
    new SingleAction()
    {
      public void invoke(Object args)
      {
        invoke((UdpReceiveSuccessArgs)args);
      }

      public void invoke(UdpReceiveSuccessArgs args)
      {
        try
        {
          listenReceiveSuccess(args);
        }
        catch (Exception ex)
        {
          //nothing to do
        }
      }
    };

    _listenReceiveFailureEvent =
    new SingleAction()
    {
      public void invoke(Object args)
      {
        invoke((UdpReceiveFailureArgs)args);
      }

      public void invoke(UdpReceiveFailureArgs args)
      {
        try
        {
          listenReceiveFailure(args);
        }
        catch (Exception ex)
        {
          //nothing to do
        }
      }
    };

    _listenReceiveCompleteEvent =
    new SingleAction()
    {
      public void invoke(Object args)
      {
        invoke((UdpReceiveCompleteArgs)args);
      }

      public void invoke(UdpReceiveCompleteArgs args)
      {
        try
        {
          listenReceiveComplete(args);
        }
        catch (Exception ex)
        {
          //nothing to do
        }
      }
    };

  }

  /**
   * Starts listening asynchronously for incoming messages.
   * 
   */
  private boolean listen()
  {
    // Stays false unless the UdpSocket finished the receive inline. A false result makes doListen
    // stop looping and leaves the next round to the complete handler.
    boolean listenSuccess = false;

    try
    {
      if (_listenArgs == null)
      {
        UdpReceiveArgs receiveArgs = new UdpReceiveArgs(null);
        receiveArgs.setOnSuccess(_listenReceiveSuccessEvent);
        receiveArgs.setOnFailure(_listenReceiveFailureEvent);
        receiveArgs.setOnComplete(_listenReceiveCompleteEvent);

        _listenArgs = receiveArgs;
      }

      if (this.getSocket() != null)
      {
        Holder successArgsHolder = new Holder(null); // UdpReceiveSuccessArgs
        Holder failureArgsHolder = new Holder(null); // UdpReceiveFailureArgs
        Holder completeArgsHolder = new Holder(null); // UdpReceiveCompleteArgs

        // When this returns true the receive has already finished, its outcome sits in the holders
        // and the code dispatches it itself. When it returns false, the handlers on _listenArgs
        // are left to report the outcome.
        boolean completedAsync = this.getSocket().receiveAsync(_listenArgs, successArgsHolder, failureArgsHolder, completeArgsHolder);

        UdpReceiveSuccessArgs successArgs = (UdpReceiveSuccessArgs)successArgsHolder.getValue();
        UdpReceiveFailureArgs failureArgs = (UdpReceiveFailureArgs)failureArgsHolder.getValue();
        UdpReceiveCompleteArgs completeArgs = (UdpReceiveCompleteArgs)completeArgsHolder.getValue();

        // An inline result goes to the success handler if success args were set, otherwise to the
        // failure handler. The complete handler is not called here; returning true already makes
        // doListen loop for the next receive.
        if (completedAsync)
        {
          if (successArgs != null)
          {
            _listenReceiveSuccessEvent.invoke(successArgs);
          }
          else
          {
            _listenReceiveFailureEvent.invoke(failureArgs);
          }

          listenSuccess = true;
        }
      }
      else
      {
        // The virtual socket takes only the args, so listen returns false here and the loop
        // resumes through the complete handler.
        this.getVirtualSocket().receiveAsync(_listenArgs);
      }
    }
    catch (Exception ex)
    {
      // Any exception while starting a receive is logged at debug level, then the socket in use is
      // closed and false is returned, ending the current doListen loop.
      if (Log.getIsDebugEnabled())
      {
        Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
      }

      if (this.getSocket() != null)
      {
        this.getSocket().close();
      }
      else
      {
        this.getVirtualSocket().close();
      }
    }

    return listenSuccess;
  }

  /**
   * Re-enters the receive loop each time an asynchronous receive finishes, whether it succeeded or
   * failed.
   */
  final void listenReceiveComplete(UdpReceiveCompleteArgs args)
  {
    doListen(); // keep on listening
  }

  /**
   * Receive failures are not acted on; listening resumes through listenReceiveComplete.
   */
  final void listenReceiveFailure(UdpReceiveFailureArgs args)
  {
    // nothing to do
  }

  /**
   * Classifies one datagram. postProcess may swap in an unwrapped TURN payload and peer address,
   * so buf and remoteAddress replace the raw buffer and sender for everything that follows.
   */
  final void listenReceiveSuccess(UdpReceiveSuccessArgs args)
  {
    // get the message buffer
    byte[] buffer = args.getBuffer();
    TransportAddress remoteAddress = new TransportAddress(args.getRemoteIPAddress(), args.getRemotePort());

    Holder bufferHolder = new Holder(buffer);
    Holder remoteAddressHolder = new Holder(remoteAddress);
    BooleanHolder isDataHolder = new BooleanHolder(false);

    // attempt to parse as STUN
    STUNMessage request = postProcess(buffer, remoteAddress, bufferHolder, remoteAddressHolder, isDataHolder);
    byte[] buf = (byte[])bufferHolder.getValue();
    remoteAddress = (TransportAddress)remoteAddressHolder.getValue();
    boolean isData = isDataHolder.getValue();

    // Datagrams that are not STUN, including application data unwrapped from a TURN Data
    // indication, go to the data callback.
    if (request == null)
    {
      // not a STUN message, so return whatever data arrived
      this.getOnData().invoke(buf, remoteAddress, isData, args.getDiscardedPacketCount());
      return;
    }
    else
    {
      // check if this is a request or a response by looking for a pending transaction
      String requestTransactionId = Convert.toBase64String(request.getTransactionId());

      ICESendRequestArgs pendingSendRequestArgs = null;
      synchronized (_transactionsLock)
      {
        Holder pendingSendRequestArgsHolder = new Holder(null);
        boolean containsKey = HashMapExtensions.tryGetValue(_pendingTransactions, requestTransactionId, pendingSendRequestArgsHolder);
        pendingSendRequestArgs = (ICESendRequestArgs)pendingSendRequestArgsHolder.getValue(); 

        if (!containsKey)
        {
          pendingSendRequestArgs = null;
        }
      }
      
      // Only binding requests reach the request callback; other unmatched STUN messages are
      // dropped.
      if (pendingSendRequestArgs == null)
      {
        // this appears to be a request, not a response
        if (request instanceof STUNBindingRequest)
        {
          this.getOnRequest().invoke(request, remoteAddress, isData, args.getDiscardedPacketCount());
        }
      }
      else
      {
        // this appears to be a response
        // stop retransmission
        TimeoutTimer timer = (TimeoutTimer)pendingSendRequestArgs.getDynamicValue(_timerKey);
        // The timer is removed from the args before it is stopped. Success and complete are raised
        // only when stop() returns true, the same gate that sendRequestFailure and the exception
        // path in sendRequest check before reporting.
        pendingSendRequestArgs.unsetDynamicValue(_timerKey);

        if (timer.stop())
        {
          // Success still validates the response, so a matched but invalid response ends as a
          // failure followed by complete.
          raiseSendRequestSuccess(pendingSendRequestArgs, request, remoteAddress, args.getDiscardedPacketCount());
          raiseSendRequestComplete(pendingSendRequestArgs);
        }
      }
    }
  }

  /**
   * Tries to parse the datagram as STUN. A TURN Data indication is unwrapped: its data attribute
   * becomes the buffer, its XOR-peer address becomes the sender and isData is set true. The inner
   * bytes are then parsed again, and that result is returned.
   */
  private STUNMessage postProcess(byte[] buffer, TransportAddress remoteAddress, Holder bufferHolder, Holder remoteAddressHolder, BooleanHolder isDataHolder)
  {
    STUNMessage request = null;

    try
    {
      request = STUNMessage.parseBytes(buffer);
      if (request instanceof STUNDataIndication)
      {
        // this is data sent from a TURN server
        STUNDataAttribute dataAttr = request.getData();
        STUNXorPeerAddressAttribute addressAttr = request.getXorPeerAddress();
                  
        bufferHolder.setValue(dataAttr.getData());
        remoteAddressHolder.setValue(new TransportAddress(addressAttr.getIPAddress(), addressAttr.getPort()));
        isDataHolder.setValue(true);

        return STUNMessage.parseBytes((byte[])bufferHolder.getValue());
      }
    }
    catch (Exception ex)
    {
      // not a STUN message
    }

    // An exception from either parse, or from reading the indication's attributes, lands here.
    // This path, and any message that is not a Data indication, leaves the caller with the
    // original buffer and sender and isData false. The return value is the first parse result, or
    // null if that parse threw.
    bufferHolder.setValue(buffer);
    remoteAddressHolder.setValue(remoteAddress);
    isDataHolder.setValue(false);

    return request;
  }

  /**
   * With a relay address, the payload becomes the data attribute of a new TURN Send indication,
   * and the real destination becomes its XOR-peer address, built with the indication's own
   * transaction id. The send then goes to the relay. Without a relay, buffer and address pass
   * through unchanged.
   */
  private void preProcess(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelayAddress, Holder bufferHolder, Holder remoteAddressHolder)
  {
    if (turnRelayAddress != null)
    {
      // this data needs to be sent through a TURN server
      STUNSendIndication request = new STUNSendIndication();
      request.setXorPeerAddress(new STUNXorPeerAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
      request.setData(new STUNDataAttribute(buffer));

      bufferHolder.setValue(request.getBytes());
      remoteAddressHolder.setValue(turnRelayAddress);
    }
    else
    {
      bufferHolder.setValue(buffer);
      remoteAddressHolder.setValue(remoteAddress);
    }
  }

  /**
   * Gives the request's before-send callback a chance to cancel; with no callback the send always
   * proceeds. A cancelled request returns from sendRequest with no timer, no pending entry and no
   * failure or complete callback.
   */
  private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
  {
    boolean sendOk = true;

    if (sendRequestArgs.getOnBeforeSend() != null)
    {
      ICESendRequestBeforeSendArgs beforeSendArgs = new ICESendRequestBeforeSendArgs();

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
        sendOk = false;
      }
    }

    return sendOk;
  }

  /**
   * Complete carries no outcome. Callers raise it right after success or failure.
   */
  private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
  {
    if (sendRequestArgs.getOnComplete() != null)
    {
      ICESendRequestCompleteArgs args = new ICESendRequestCompleteArgs();

      args.setMessageBroker(this);
      args.setRequest(sendRequestArgs.getRequest());
      args.setAddress(sendRequestArgs.getAddress());
      args.setAttempt(sendRequestArgs.getAttempt());
      args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
      args.setTurnRelay(sendRequestArgs.getTurnRelay());
      args.setDynamicProperties(sendRequestArgs.getDynamicProperties());

      sendRequestArgs.getOnComplete().invoke(args);
    }
  }

  /**
   * Cleanup runs before the failure callback, so the callback sees the transaction already removed
   * from the pending map. stopped is true only when the send-request hook returned false.
   */
  private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex, boolean stopped)
  {
    cleanup(sendRequestArgs.getRequest()); // remove every trace of the transaction

    if (sendRequestArgs.getOnFailure() != null)
    {
      ICESendRequestFailureArgs args = new ICESendRequestFailureArgs();

      args.setMessageBroker(this);
      args.setRequest(sendRequestArgs.getRequest());
      args.setAddress(sendRequestArgs.getAddress());
      args.setAttempt(sendRequestArgs.getAttempt());
      args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
      args.setTurnRelay(sendRequestArgs.getTurnRelay());
      args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
      args.setException(ex);
      args.setStopped(stopped);
            
      sendRequestArgs.getOnFailure().invoke(args);
    }
  }

  /**
   * validateResponse decides the outcome. A null result means success; otherwise the returned
   * exception becomes a failure with stopped false. Either way cleanup runs before the user
   * callback.
   */
  private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, int discardedPacketCount)
  {
    Exception ex = validateResponse(sendRequestArgs, response, remoteAddress);
    if (ex == null)
    {
      cleanup(sendRequestArgs.getRequest()); // remove every trace of the transaction

      if (sendRequestArgs.getOnSuccess() != null)
      {
        ICESendRequestSuccessArgs args = new ICESendRequestSuccessArgs();

        args.setMessageBroker(this);
        args.setRequest(sendRequestArgs.getRequest());
        args.setAddress(sendRequestArgs.getAddress());
        args.setAttempt(sendRequestArgs.getAttempt());
        args.setMaxAttempts(sendRequestArgs.getMaxAttempts());
        args.setTurnRelay(sendRequestArgs.getTurnRelay());
        args.setDynamicProperties(sendRequestArgs.getDynamicProperties());
        args.setResponse(response);
        args.setRemoteAddress(remoteAddress);
        args.setDiscardedPacketCount(discardedPacketCount);

        sendRequestArgs.getOnSuccess().invoke(args);
      }
    }
    else
    {
      raiseSendRequestFailure(sendRequestArgs, ex, false);
    }
  }

  /**
   * Response callback args get no message broker, attempt or max attempts. Responses have no
   * retransmission and no pending entry.
   */
  private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
  {
    if (sendResponseArgs.getOnComplete() != null)
    {
      ICESendResponseCompleteArgs args = new ICESendResponseCompleteArgs();

      args.setResponse(sendResponseArgs.getResponse());
      args.setAddress(sendResponseArgs.getAddress());
      args.setTurnRelay(sendResponseArgs.getTurnRelay());
      args.setDynamicProperties(sendResponseArgs.getDynamicProperties());

      sendResponseArgs.getOnComplete().invoke(args);
    }
  }

  private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
  {
    if (sendResponseArgs.getOnFailure() != null)
    {
      ICESendResponseFailureArgs args = new ICESendResponseFailureArgs();

      args.setResponse(sendResponseArgs.getResponse());
      args.setAddress(sendResponseArgs.getAddress());
      args.setTurnRelay(sendResponseArgs.getTurnRelay());
      args.setDynamicProperties(sendResponseArgs.getDynamicProperties());
      args.setException(ex);

      sendResponseArgs.getOnFailure().invoke(args);
    }
  }

  private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
  {
    if (sendResponseArgs.getOnSuccess() != null)
    {
      ICESendResponseSuccessArgs args = new ICESendResponseSuccessArgs();

      args.setResponse(sendResponseArgs.getResponse());
      args.setAddress(sendResponseArgs.getAddress());
      args.setTurnRelay(sendResponseArgs.getTurnRelay());
      args.setDynamicProperties(sendResponseArgs.getDynamicProperties());

      sendResponseArgs.getOnSuccess().invoke(args);
    }
  }

  /**
   * Sends data to a remote host. If this method returns -1, then an attempt to send the data
   * was not made. Otherwise, this method returns the number of bytes sent.
   * 
   */
  public int sendData(byte[] buffer, TransportAddress remoteAddress, TransportAddress turnRelayAddress)
  {
    // A null buffer or address is rejected by throwing. Any other input yields the socket's result
    // or -1.
    if (buffer == null)
    {
      throw sneakyThrow(new Exception("buffer cannot be null."));
    }
    else if (remoteAddress == null)
    {
      throw sneakyThrow(new Exception("address cannot be null."));
    }

    // False from the hook skips sending and returns -1.
    boolean sendOk = (Boolean)this.getOnSendData().invoke(buffer, remoteAddress, turnRelayAddress);
    if (sendOk)
    {
      // don't bother sending data if client is closed
      if (this.getIsClosed())
      {
        return -1;
      }

      // send data now
      int bytesSent = -1;
      try
      {
        Holder bufferHolder = new Holder(buffer);
        Holder remoteAddressHolder = new Holder(remoteAddress);

        // With a relay, the socket is given the wrapped Send indication, so the value returned
        // comes from sending that whole message rather than the caller's payload alone.
        preProcess(buffer, remoteAddress, turnRelayAddress, bufferHolder, remoteAddressHolder);
        byte[] buf = (byte[])bufferHolder.getValue();
        remoteAddress = (TransportAddress)remoteAddressHolder.getValue();

        if (this.getSocket() != null)
        {
          // Data goes out synchronously through send, unlike requests and responses, which use
          // sendAsync.
          bytesSent = this.getSocket().send(buf, remoteAddress.getIPAddress(), remoteAddress.getPort());
        }
        else
        {
          bytesSent = this.getVirtualSocket().send(buf, remoteAddress.getIPAddress(), remoteAddress.getPort());
        }
      }
      catch (Exception ex)
      {
        // A send exception closes the socket in use and returns -1.
        if (Log.getIsDebugEnabled())
        {
          Log.debug("Could not send on socket.", ex);
        }

        if (this.getSocket() != null)
        {
          this.getSocket().close();
        }
        else
        {
          this.getVirtualSocket().close();
        }
      }

      return bytesSent;
    }

    return -1;
  }

  /**
   * Sends a request.
   * 
   */
  public void sendRequest(ICESendRequestArgs sendRequestArgs)
  {
    if (sendRequestArgs == null)
    {
      throw sneakyThrow(new Exception("sendRequestArgs cannot be null."));
    }

    // Order of steps per attempt: before-send callback, send-request hook, timer start,
    // transaction registration, then the send. sendRequestTimeoutCallback calls this method again
    // for each retransmission, so every step repeats, including the before-send callback with the
    // new attempt number.
    boolean sendOk = raiseSendRequestBeforeSend(sendRequestArgs);
    if (sendOk)
    {
      // A true result lets the send go ahead. False reports failure with stopped set, followed by
      // complete.
      boolean stopped = (Boolean)this.getOnSendRequest().invoke(sendRequestArgs);
      if (stopped)
      {
        // set up retransmission
        int attempt = MathAssistant.min(sendRequestArgs.getAttempt(), 16); // capped to keep the timeout from overflowing
        // The timeout doubles per attempt: attempt 0 gives 1 x 100 = 100, attempt 3 gives 8 x 100
        // = 800, and any attempt from 16 up gives 65536 x 100 = 6553600.
        int requestTimeout = (int)MathAssistant.pow(2.0d, attempt) * _retransmissionTimeout;

        TimeoutTimer requestTimeoutTimer = new TimeoutTimer(
            new SingleAction()
            {                      
              public void invoke(Object timerArgs)
              {
                try
                {
                  sendRequestTimeoutCallback(timerArgs);
                }
                catch (Exception ex)
                {
                  //nothing to do
                }
              }

            }, sendRequestArgs);

        // The timer starts before the transaction is registered and sent. It is stored under
        // _timerKey so whichever path ends the transaction can stop it. On retransmission the new
        // timer replaces the one that just fired.
        requestTimeoutTimer.start(requestTimeout);
        sendRequestArgs.setDynamicValue(_timerKey, requestTimeoutTimer);

        // send data
        try
        {
          // don't bother sending data if client is closed
          if (this.getIsClosed())
          {
            throw new Exception("Socket closed.");
          }

          // Registering the transaction before the bytes go out lets a response that arrives at
          // once find the pending entry.
          String requestTransactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

          synchronized (_transactionsLock)
          {
            HashMapExtensions.getItem(_pendingTransactions).put(requestTransactionId, sendRequestArgs);
          }
                    
          byte[] buffer = sendRequestArgs.getRequest().getBytes();
          TransportAddress remoteAddress = sendRequestArgs.getAddress();

          Holder bufferHolder = new Holder(buffer);
          Holder remoteAddressHolder = new Holder(remoteAddress);

          preProcess(buffer, remoteAddress, sendRequestArgs.getTurnRelay(), bufferHolder, remoteAddressHolder);
          byte[] buf = (byte[])bufferHolder.getValue();
          remoteAddress = (TransportAddress)remoteAddressHolder.getValue();

          if (this.getSocket() != null)
          {
            // The request args travel as send state, so sendRequestFailure can recover them and
            // their timer. Only a failure handler is attached; after a successful send, the
            // transaction waits for a response or the timer.
            UdpSendArgs sendArgs = new UdpSendArgs(buf, remoteAddress.getIPAddress(), remoteAddress.getPort(), sendRequestArgs);

            sendArgs.setOnFailure(
                new SingleAction()
                {
                  public void invoke(Object args)
                  {
                    invoke((UdpSendFailureArgs)args);
                  }

                  public void invoke(UdpSendFailureArgs args)
                  {
                    try
                    {
                      sendRequestFailure(args);
                    }
                    catch (Exception ex)
                    {
                      //nothing to do
                    }
                  }
                }
            );

            this.getSocket().sendAsync(sendArgs);
          }
          else
          {
            UdpSendArgs sendArgs = new UdpSendArgs(buf, remoteAddress.getIPAddress(), remoteAddress.getPort(), sendRequestArgs);
            
            sendArgs.setOnFailure(
                new SingleAction()
                {
                  public void invoke(Object args)
                  {
                    invoke((UdpSendFailureArgs)args);
                  }

                  public void invoke(UdpSendFailureArgs args)
                  {
                    try
                    {
                      sendRequestFailure(args);
                    }
                    catch (Exception ex)
                    {
                      //nothing to do
                    }
                  }
                }
            );

            this.getVirtualSocket().sendAsync(sendArgs);
          }
        }
        catch (Exception ex)
        {
          // Exceptions here, including the closed-socket check, end the transaction only if this
          // call stops the timer. In that case failure and then complete are raised.
          if (requestTimeoutTimer.stop())
          {
            raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
            raiseSendRequestComplete(sendRequestArgs); // always run after cleanup
          }
        }
      }
      else
      {
        raiseSendRequestFailure(sendRequestArgs, new Exception("Request stopped before sending."), true);
        raiseSendRequestComplete(sendRequestArgs); // always run after cleanup
      }
    }
  }

  /**
   * Ends a request whose asynchronous send failed, gated on stopping its timer. If the socket is
   * closed by then, a plain socket-closed exception replaces the one reported by the send.
   */
  final void sendRequestFailure(UdpSendFailureArgs args)
  {
    ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)args.getState();
    TimeoutTimer timer = (TimeoutTimer)sendRequestArgs.getDynamicValue(_timerKey);
    sendRequestArgs.unsetDynamicValue(_timerKey);

    if (timer.stop())
    {
      Exception ex = args.getException();
      if (this.getIsClosed())
      {
        ex = new Exception("Socket closed.");
      }

      raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex), false);
      raiseSendRequestComplete(sendRequestArgs); // always run after cleanup
    }
  }

  /**
   * Runs when a request's timer fires with no response. A maxAttempts of zero or less retries
   * indefinitely. Otherwise, starting at attempt 0 with maxAttempts 3, timeouts at attempts 0, 1
   * and 2 resend as attempts 1, 2 and 3, and the timeout at attempt 3 sets attempt 4 and fails.
   * That makes four sends in all.
   */
  final void sendRequestTimeoutCallback(Object timerArgs)
  {
    ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)timerArgs;
    int attempt = sendRequestArgs.getAttempt() + 1;

    if (sendRequestArgs.getMaxAttempts() > 0 && sendRequestArgs.getAttempt() >= sendRequestArgs.getMaxAttempts())
    {
      // The attempt is bumped even on the final timeout, so the failure and complete args report
      // one more than the last attempt sent.
      sendRequestArgs.setAttempt(attempt);

      raiseSendRequestFailure(sendRequestArgs, new Exception("Request timed out."), false);
      raiseSendRequestComplete(sendRequestArgs); // always run after cleanup
    }
    else
    {
      sendRequestArgs.setAttempt(attempt);

      // Retransmission goes through the full sendRequest path, so a before-send cancel or a false
      // hook result can still stop it.
      sendRequest(sendRequestArgs);
    }
  }

  /**
   * Sends a response.
   * 
   */
  public void sendResponse(ICESendResponseArgs sendResponseArgs)
  {
    if (sendResponseArgs == null)
    {
      throw sneakyThrow(new Exception("sendResponseArgs cannot be null."));
    }

    // Responses have no before-send callback, timer or pending entry. A false hook result skips
    // the send with no callbacks.
    boolean sendOk = (Boolean)this.getOnSendResponse().invoke(sendResponseArgs);
    if (sendOk)
    {
      try
      {
        // don't bother sending data if client is closed
        if (this.getIsClosed())
        {
          // Thrown into the local catch, so a closed socket reaches the caller as a failure
          // callback followed by complete rather than as an exception.
          throw new Exception("Socket closed.");
        }

        byte[] buffer = sendResponseArgs.getResponse().getBytes();
        TransportAddress remoteAddress = sendResponseArgs.getAddress();

        Holder bufferHolder = new Holder(buffer);
        Holder remoteAddressHolder = new Holder(remoteAddress);
            
        preProcess(buffer, remoteAddress, sendResponseArgs.getTurnRelay(), bufferHolder, remoteAddressHolder);
        byte[] buf = (byte[])bufferHolder.getValue();
        remoteAddress = (TransportAddress)remoteAddressHolder.getValue();

        if (this.getSocket() != null)
        {
          // Both a success and a failure handler are attached, and each raises complete after its
          // own callback.
          UdpSendArgs sendArgs = new UdpSendArgs(buf, remoteAddress.getIPAddress(), remoteAddress.getPort(), sendResponseArgs);

          sendArgs.setOnSuccess(
              new SingleAction()
              {
                public void invoke(Object args)
                {
                  invoke((UdpSendSuccessArgs)args);
                }

                public void invoke(UdpSendSuccessArgs args)
                {
                  try
                  {
                    sendResponseSuccess(args);
                  }
                  catch (Exception ex)
                  {
                    //nothing to do
                  }
                }
              }
          );

          sendArgs.setOnFailure(
              new SingleAction()
              {
                public void invoke(Object args)
                {
                  invoke((UdpSendFailureArgs)args);
                }

                public void invoke(UdpSendFailureArgs args)
                {
                  try
                  {
                    sendResponseFailure(args);
                  }
                  catch (Exception ex)
                  {
                    //nothing to do
                  }
                }
              }
          );

          this.getSocket().sendAsync(sendArgs);
        }
        else
        {
          UdpSendArgs sendArgs = new UdpSendArgs(buf, remoteAddress.getIPAddress(), remoteAddress.getPort(), sendResponseArgs);

          sendArgs.setOnSuccess(
              new SingleAction()
              {
                public void invoke(Object args)
                {
                  invoke((UdpSendSuccessArgs)args);
                }

                public void invoke(UdpSendSuccessArgs args)
                {
                  try
                  {
                    sendResponseSuccess(args);
                  }
                  catch (Exception ex)
                  {
                    //nothing to do
                  } 
                }
              }
          );

          sendArgs.setOnFailure(
              new SingleAction()
              {
                public void invoke(Object args)
                {
                  invoke((UdpSendFailureArgs)args);
                }

                public void invoke(UdpSendFailureArgs args)
                {
                  try
                  {
                    sendResponseFailure(args);
                  }
                  catch (Exception ex)
                  {
                    //nothing to do
                  }
                }
              }
          );

          this.getVirtualSocket().sendAsync(sendArgs);
        }
      }
      catch (Exception ex)
      {
        // Exceptions thrown before or during sendAsync are reported the same way as an
        // asynchronous send failure.
        raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
        raiseSendResponseComplete(sendResponseArgs);
      }
    }
  }

  /**
   * Same socket-closed substitution as sendRequestFailure, but without a timer gate.
   */
  final void sendResponseFailure(UdpSendFailureArgs args)
  {
    ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)args.getState();

    Exception ex = args.getException();
    if (this.getIsClosed())
    {
      ex = new Exception("Socket closed.");
    }

    raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
    raiseSendResponseComplete(sendResponseArgs);
  }

  final void sendResponseSuccess(UdpSendSuccessArgs args)
  {
    ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)args.getState();

    raiseSendResponseSuccess(sendResponseArgs);
    raiseSendResponseComplete(sendResponseArgs);
  }

  /**
   * Fires when data is received.
   * 
   */
  void setOnData(Action4 value)
  {
    _onData = value;
  }

  /**
   * Fires when a request is received.
   * 
   */
  void setOnRequest(Action4 value)
  {
    _onRequest = value;
  }

  /**
   * Executes custom logic when sending data. Returns a value indicating if the data should be sent.
   * 
   */
  void setOnSendData(Function3 value)
  {
    _onSendData = value;
  }

  /**
   * Executes custom logic when sending a request. Returns a value indicating if the request should be sent.
   * 
   */
  void setOnSendRequest(SingleFunction value)
  {
    _onSendRequest = value;
  }

  /**
   * Executes custom logic when sending a response. Returns a value indicating if the response should be sent.
   * 
   */
  void setOnSendResponse(SingleFunction value)
  {
    _onSendResponse = value;
  }

  /**
   * Stream protocol.
   * 
   */
  private void setProtocol(StreamProtocol value)
  {
    _protocol = value;
  }

  private void setSocket(UdpSocket value)
  {
    _socket = value;
  }

  private void setVirtualSocket(VirtualUdpSocket value)
  {
    _virtualSocket = value;
  }

  /**
   * Starts listening asynchronously for incoming messages.
   * 
   */
  public void startListening()
  {
    // set listening flag
    synchronized (_listeningLock)
    {
      // Only the first call starts the loop. _listening is never cleared in this class, so later
      // calls return at once even after the loop has ended.
      if (_listening)
      {
        return;
      }
      _listening = true;
    }

    // start listening
    doListen();
  }

  /**
   * Returns null for an acceptable response; otherwise it returns the exception that
   * raiseSendRequestSuccess turns into a failure. The checks run in order. A binding request needs
   * a binding response. The transaction ids must match byte by byte over the length of the
   * request's id. A response of the error type must carry an error code.
   */
  private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
  {
    if (sendRequestArgs.getRequest() instanceof STUNBindingRequest)
    {
      if (!(response instanceof STUNBindingResponse))
      {
        return new STUNInvalidResponseTypeException("Response type is invalid.");
      }
    }

    for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
    {
      if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
      {
        return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
      }
    }

    STUNMessageType messageType = response.getMessageType();
    if (messageType == null ? messageType == STUNMessageType.ErrorResponse : messageType.equals(STUNMessageType.ErrorResponse))
    {
      STUNErrorCodeAttribute errorCodeAttr = response.getErrorCode();

      if (errorCodeAttr == null)
      {
        return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
      }
      else
      {
        // A null from createException falls back to an unknown-code exception carrying the numeric
        // code. For example, an unmapped code 487 gives the message "Server responded with an
        // unknown error code (487).".
        STUNException ex = STUNException.createException(errorCodeAttr.getCode(), response);

        if (ex == null)
        {
          ex = new STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(Integer.valueOf(errorCodeAttr.getCode()))), errorCodeAttr.getCode());
        }

        return ex;
      }
    }

    return null;
  }

  // throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the exception passed in is thrown unchanged. The
    // RuntimeException return type is never produced; it only lets callers write throw
    // sneakyThrow(...) so the compiler sees the branch end.
    throw (T)thrown;
  }
}
