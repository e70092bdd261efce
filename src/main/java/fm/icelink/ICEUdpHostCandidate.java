/*
 * Models a local UDP host candidate bound to either a real UdpSocket or a VirtualUdpSocket, and
 * creates the UDP message broker that its derived candidates reuse. The broker's outbound hooks
 * are routed to this candidate's own send callbacks, and its inbound hooks are routed to data and
 * STUN-request events. Inbound traffic is attributed to the linked relayed candidate when the
 * broker marks it as relayed. Server-reflexive, peer-reflexive and relayed candidates gathered
 * from this host are linked back to it through setters.
 */
package fm.icelink;

import fm.Action4;
import fm.Function3;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleFunction;
import fm.UdpSocket;

class ICEUdpHostCandidate extends ICEUdpCandidate
{
	/**
	 * This address-only form creates no socket or broker, so the broker hooks in the other
	 * constructor are not installed for such an instance.
	 */
	public ICEUdpHostCandidate(
		String address,
		int port,
		int componentId,
		String foundation,
		int priority)
	{
		super(address, port, componentId, foundation, priority);

		// init base address
		super.updateFromBaseCandidate(this);
	}

	public ICEUdpHostCandidate(
		UdpSocket socket,
		VirtualUdpSocket virtualSocket,
		int componentId,
		String foundation,
		int priority,
		long adapterSpeed,
		String mask,
		StreamProtocol protocol)
	{
		// The real socket wins when it is non-null; otherwise the address and port come from
		// virtualSocket, which must then be non-null.
		super((socket == null) ? virtualSocket.getLocalIPAddress() : socket.getLocalIPAddress(), (socket == null) ? virtualSocket.getLocalPort() : socket.getLocalPort(), componentId, foundation, priority);

		this.setProtocol(protocol);

		// save socket
		this.setSocket(socket);

		// save virtual socket
		this.setVirtualSocket(virtualSocket);

		// set adapter speed
		this.setAdapterSpeed(adapterSpeed);

		// save mask
		this.setMask(mask);

		// init base address
		super.updateFromBaseCandidate(this);

		// init message broker
		super.setMessageBroker(new ICEUdpMessageBroker(socket, virtualSocket, protocol));
		// Each send hook turns an exception into false, so the broker sees a failed send instead
		// of an exception.
		super.getMessageBroker().setOnSendRequest(new SingleFunction<ICESendRequestArgs, Boolean>()
		{
			public Boolean invoke(ICESendRequestArgs a)
			{
				try
				{
					return ICEUdpHostCandidate.this.processSendRequest(a);
				}
				catch (Exception ee)
				{
					return false;
				}
			}
		});
		super.getMessageBroker().setOnSendResponse(new SingleFunction<ICESendResponseArgs, Boolean>()
		{
			public Boolean invoke(ICESendResponseArgs a)
			{
				try
				{
					return ICEUdpHostCandidate.this.processSendResponse(a);
				}
				catch (Exception ee)
				{
					return false;
				}
			}
		});
		super.getMessageBroker().setOnSendData(new Function3<byte[], TransportAddress, TransportAddress, Boolean>()
		{
			public Boolean invoke(byte[] a, TransportAddress b, TransportAddress c)
			{
				try
				{
					return ICEUdpHostCandidate.this.processSendData(a, b, c);
				}
				catch (Exception ee)
				{
					return false;
				}
			}
		});

		// The receive hooks drop any exception thrown by event handlers, so it never reaches the
		// broker's receive path.
		super.getMessageBroker().setOnRequest(new Action4<STUNMessage, TransportAddress, Boolean, Integer>()
		{
			public void invoke(STUNMessage a, TransportAddress b, Boolean c, Integer d)
			{
				try
				{
					ICEUdpHostCandidate.this.processRequest(a, b, c, d);
				}
				catch (Exception ee)
				{
				}
			}
		});
		super.getMessageBroker().setOnData(new Action4<byte[], TransportAddress, Boolean, Integer>()
		{
			public void invoke(byte[] a, TransportAddress b, Boolean c, Integer d)
			{
				try
				{
					ICEUdpHostCandidate.this.processData(a, b, c, d);
				}
				catch (Exception ee)
				{
				}
			}
		});
	}

	/**
	 * The type preference of 126 is higher than the 110 used by UDP peer-reflexive candidates and
	 * the 0 used by TCP relayed ones.
	 */
	private static byte _typePreference = 126;
	private long _adapterSpeed;
	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}
	/*internal*/ public void setAdapterSpeed(long value)
	{
		this._adapterSpeed = value;
	}
	private int localPreference;
	public int getLocalPreference()
	{
		return localPreference;
	}
	/*internal*/ public void setLocalPreference(int value)
	{
		// The new value goes to the broker and is used to recompute this candidate's priority; a
		// peer-reflexive candidate built earlier read it once in its constructor and is not
		// updated here.
		localPreference = value;
		super.getMessageBroker().setLocalPreference(localPreference);

		super.setPriority(_typePreference, localPreference);
	}
	private String _mask;
	public String getMask()
	{
		return _mask;
	}
	/*internal*/ public void setMask(String value)
	{
		this._mask = value;
	}
	private ICEUdpPeerReflexiveCandidate _peerReflexiveCandidate;
	public ICEUdpPeerReflexiveCandidate getPeerReflexiveCandidate()
	{
		return _peerReflexiveCandidate;
	}
	/*internal*/ public void setPeerReflexiveCandidate(ICEUdpPeerReflexiveCandidate value)
	{
		this._peerReflexiveCandidate = value;
	}
	private StreamProtocol _protocol;
	/*internal*/ StreamProtocol getProtocol()
	{
		return _protocol;
	}
	private void setProtocol(StreamProtocol value)
	{
		this._protocol = value;
	}
	private ICEUdpRelayedCandidate _relayedCandidate;
	public ICEUdpRelayedCandidate getRelayedCandidate()
	{
		return _relayedCandidate;
	}
	/*internal*/ public void setRelayedCandidate(ICEUdpRelayedCandidate value)
	{
		this._relayedCandidate = value;
	}
	@Override
	public TransportAddress getServerAddress()
	{
		// A host candidate is not obtained from a server, so it has no server address.
		return null;
	}
	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
	{
		return _serverReflexiveCandidate;
	}
	/*internal*/ public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
	{
		this._serverReflexiveCandidate = value;
	}
	private UdpSocket _socket;
	public UdpSocket getSocket()
	{
		return _socket;
	}
	private void setSocket(UdpSocket value)
	{
		this._socket = value;
	}
	private VirtualUdpSocket _virtualSocket;
	public VirtualUdpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}
	private void setVirtualSocket(VirtualUdpSocket value)
	{
		this._virtualSocket = value;
	}

	final void processData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		this.raiseData(data, remoteAddress, relayed, discardedPacketCount);
	}

	final void processRequest(STUNMessage message, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		this.raiseRequest(message, remoteAddress, relayed, discardedPacketCount);
	}

	/**
	 * Each outbound send is delegated to the callback the owner set on this candidate, and the
	 * Boolean it returns is unboxed as the success flag.
	 */
	final boolean processSendData(byte[] data, TransportAddress addressFrom, TransportAddress addressTo)
	{
		return (Boolean)super.getOnSendData().invoke(data, addressFrom, addressTo);
	}

	final boolean processSendRequest(ICESendRequestArgs args)
	{
		return (Boolean)super.getOnSendRequest().invoke(args);
	}

	final boolean processSendResponse(ICESendResponseArgs args)
	{
		return (Boolean)super.getOnSendResponse().invoke(args);
	}

	/**
	 * When relayed is true, the data is reported against the linked relayed candidate rather than
	 * this host; discarded packets are logged at debug here but at warn in raiseRequest.
	 */
	void raiseData(byte[] data, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		if (discardedPacketCount > 0)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("{0} packets discarded while receiving data for {1} stream.", new String[] { IntegerExtensions.toString(discardedPacketCount), super.getSdpMediaType() });
			}
		}

		// get the candidate that received this data
		ICEUdpCandidate c = relayed ? this.getRelayedCandidate() : this;

		// raise event
		super.getOnData().invoke(data, c, remoteAddress);
	}

	/**
	 * Uses the same relayed-or-host attribution as raiseData, delivered through the STUN-message
	 * event.
	 */
	void raiseRequest(STUNMessage message, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
	{
		if (discardedPacketCount > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while receiving peer check for {1} stream.", new String[] { IntegerExtensions.toString(discardedPacketCount), super.getSdpMediaType() });
			}
		}

		// get the candidate that received this request
		ICEUdpCandidate c = relayed ? this.getRelayedCandidate() : this;

		// raise event
		super.getOnSTUNMessage().invoke(message, c, remoteAddress);
	}
}
