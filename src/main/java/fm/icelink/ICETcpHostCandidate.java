/*
 * Models a local TCP host candidate for ICE, bound to either a real TcpSocket or a
 * VirtualTcpSocket. The socket constructor takes the address and port from whichever socket is
 * non-null, stores the sockets, protocol and adapter speed, then creates an ICETcpMessageBroker
 * and registers five callbacks on it. Sends the broker requests are forwarded to this candidate's
 * own send handlers, and any exception is reported as false. Incoming STUN requests and data are
 * passed on to the candidate's listeners, tagged with either this candidate or its relayed
 * candidate.
 */
package fm.icelink;

import fm.Action3;
import fm.Function3;
import fm.SingleFunction;
import fm.TcpSocket;

class ICETcpHostCandidate extends ICETcpCandidate
{
	private long _adapterSpeed;
	private int __localPreference;
    private StreamProtocol _protocol;
    /**
     * Set from outside through setRelayedCandidate; raiseData and raiseRequest report it as the
     * source when the broker flags traffic as relayed.
     */
    private ICETcpRelayedCandidate _relayedCandidate;
    /**
     * Type preference used with the local preference to compute the priority in
     * setLocalPreference.
     */
    private static byte _typePreference = (byte)126;
    private TcpSocket _socket;
    private VirtualTcpSocket _virtualSocket;

    public long getAdapterSpeed()
    {
        return _adapterSpeed;
    }

    public int getLocalPreference()
    {
    	return __localPreference;
    }

	StreamProtocol getProtocol()
	{
	    return _protocol;
	}

	public ICETcpRelayedCandidate getRelayedCandidate()
	{
	    return _relayedCandidate;
	}

    /**
     * A host candidate is bound directly to a local socket, so it has no server address and always
     * returns null.
     */
    @Override
    public TransportAddress getServerAddress()
	{
	    return null;
	}

    public TcpSocket getSocket() {
        return _socket;
    }

    public VirtualTcpSocket getVirtualSocket() {
        return _virtualSocket;
    }

    /**
     * Address-only form: it sets no sockets and creates no message broker, so no callbacks are
     * wired.
     */
    public ICETcpHostCandidate(String localAddress, int localPort, int componentId, String foundation, int localPreference)
	{
		super(localAddress, localPort, componentId, foundation, localPreference);
        updateFromBaseCandidate(this);
	}

    public ICETcpHostCandidate(TcpSocket socket, VirtualTcpSocket virtualSocket, int componentId, String foundation, int localPreference, long adapterSpeed, StreamProtocol protocol)
	{
		// The virtual socket is used only when socket is null; if both are null this throws a
		// NullPointerException before any field is set.
		super(socket == null ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), socket == null ? virtualSocket.getLocalPort() : socket.getLocalPort(), componentId, foundation, localPreference);
        setProtocol(protocol);
		setSocket(socket);
        setVirtualSocket(virtualSocket);
        setAdapterSpeed(adapterSpeed);
        updateFromBaseCandidate(this);
		// The broker is created only after the sockets and protocol are stored, and the handlers
		// below all go through the same broker instance.
		setMessageBroker(new ICETcpMessageBroker(socket, virtualSocket, protocol));
		getMessageBroker().setOnSendRequest(new SingleFunction<ICESendRequestArgs, Boolean>() {		
			public Boolean invoke(ICESendRequestArgs session) {
                Boolean boolResult;
                try
                {
                    boolResult = processSendRequest(session);
                }
                catch (Exception ex)
                {
                    // A failing send handler counts as a failed send (false) and is not passed on
                    // to the broker.
                    boolResult = false;
                }
                return boolResult;
            }
		});

        getMessageBroker().setOnSendResponse(new SingleFunction<ICESendResponseArgs, Boolean>() {		
			public Boolean invoke(ICESendResponseArgs session) {
                Boolean boolResult;
                try
                {
                    boolResult = processSendResponse(session);
                }
                catch (Exception ex)
                {
                    boolResult = false;
                }
                return boolResult;
            }
		});

        getMessageBroker().setOnSendData(new Function3<byte[], TransportAddress, TransportAddress, Boolean>() {		
			public Boolean invoke(byte[] data, TransportAddress remoteAddress, TransportAddress localAddress) {
                Boolean boolResult;
                try
                {
                    boolResult = processSendData(data, remoteAddress, localAddress);
                }
                catch (Exception ex)
                {
                    boolResult = false;
                }
                return boolResult;
            }
		});
        // Receive callbacks return nothing, so exceptions from listeners are silently dropped to
        // keep the broker's receive path running.
        getMessageBroker().setOnRequest(new Action3<STUNMessage, TransportAddress, Boolean>() {		
			public void invoke(STUNMessage request, TransportAddress remoteAddress, Boolean allocated) {
                try
                {
                    processRequest(request, remoteAddress, allocated);
                }
                catch (Exception ex) { }
            }
		});
        getMessageBroker().setOnData(new Action3<byte[], TransportAddress, Boolean>() {		
			public void invoke(byte[] data, TransportAddress remoteAddress, Boolean allocated) {
                try
                {
                    processData(data, remoteAddress, allocated);
                }
                catch (Exception ex) { }
            }
		});
	}

    final void processData(byte[] data, TransportAddress remoteAddress, boolean relayed)
	{
		raiseData(data, remoteAddress, relayed);
	}

    final void processRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed)
	{
		raiseRequest(request, remoteAddress, relayed);
	}

    final boolean processSendData(byte[] data, TransportAddress localAddress, TransportAddress remoteAddress)
	{
        // Arguments are passed on by position in the order received, so the broker's remote and
        // local addresses reach the handler unchanged.
        return (Boolean)getOnSendData().invoke(data, localAddress, remoteAddress);
	}

    final boolean processSendRequest(ICESendRequestArgs args)
	{
        return (Boolean)getOnSendRequest().invoke(args);
	}

    final boolean processSendResponse(ICESendResponseArgs args)
	{
        return (Boolean)getOnSendResponse().invoke(args);
	}

    void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed)
	{
		// If relayed is true but no relayed candidate was set, listeners receive a null candidate.
		ICETcpCandidate candidate = relayed ? getRelayedCandidate() : this;
        getOnData().invoke(data, candidate, remoteAddress);
	}

    void raiseRequest(STUNMessage request, TransportAddress remoteAddress, boolean relayed)
	{
		ICETcpCandidate candidate = relayed ? getRelayedCandidate() : this;
        getOnSTUNMessage().invoke(request, candidate, remoteAddress);
	}

    public void setAdapterSpeed(long value) {
        _adapterSpeed = value;
    }

    public void setLocalPreference(int value)
    {
		this.__localPreference = value;
        // The new value goes to the broker as well so that both stay in step, then the priority is
        // recomputed from type preference 126 and this value.
        getMessageBroker().setLocalPreference(value);
        setPriority(_typePreference, __localPreference);
    }

    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    public void setRelayedCandidate(ICETcpRelayedCandidate value)
    {
    	_relayedCandidate =value;
    }

    private void setSocket(TcpSocket value) {
        _socket = value;
    }

    private void setVirtualSocket(VirtualTcpSocket value) {
        _virtualSocket = value;
    }
}
