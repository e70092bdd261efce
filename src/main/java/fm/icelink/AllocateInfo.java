/*
 * Wraps a STUN allocate request and, when one exists, its response. Username, realm, nonce and the
 * even-port flags are read from the request, while lifetime, relayed address, reservation token
 * and success are read from the response. The setters write new attributes into the request only.
 * The request must not be null, because every request getter and every setter dereferences it.
 */
package fm.icelink;

public class AllocateInfo
{
	AllocateInfo(STUNMessage request, STUNMessage response)
	{
		_request = request;
		_response = response;
	}

	/**
	 * Used before a response arrives; the response getters then return -1, null or false.
	 */
	AllocateInfo(STUNMessage request)
	{
		this(request, null);
	}

	private STUNMessage _request;
	private STUNMessage _response;

	public boolean getEvenPort()
	{
		return (_request.getEvenPort() != null);
	}

	public int getLifetime()
	{
		// -1 marks a missing response or lifetime attribute, so callers can tell it apart from any
		// lifetime the server actually sent.
		int result = -1;
		if (_response != null)
		{
			STUNLifetimeAttribute lifetime = _response.getLifetime();
			if (lifetime != null)
			{
				result = lifetime.getLifetime();
			}
		}
		return result;
	}

	public String getNonce()
	{
		STUNNonceAttribute value = _request.getNonce();
		return (value == null) ? null : value.getValue();
	}

	public String getRealm()
	{
		STUNRealmAttribute value = _request.getRealm();
		return (value == null) ? null : value.getValue();
	}

	public byte[] getReservationToken()
	{
		byte[] result = null;
		if (_response != null)
		{
			STUNReservationTokenAttribute token = _response.getReservationToken();
			if (token != null)
			{
				result = token.getToken();
			}
		}
		return result;
	}

	public boolean getReserveNextHigher()
	{
		STUNEvenPortAttribute port = _request.getEvenPort();
		// The reserve-next-higher flag lives inside the even-port attribute, so it reads false
		// whenever that attribute is absent.
		return (port == null) ? false : port._reserveNextHigher;
	}

	public TransportAddress getSocketAddress()
	{
		TransportAddress result = null;
		if (_response != null)
		{
            STUNXorRelayedAddressAttribute value = _response.getXorRelayedAddress();
			if (value != null)
			{
				result = new TransportAddress (value.getIPAddress(), value.getPort());
			}
		}
		return result;
	}

	public boolean getSuccess()
	{
		boolean result = false;
		if (_response != null)
		{
			STUNMessageType value = _response.getMessageType();
			result = (value == null) ? value == STUNMessageType.SuccessResponse : value.equals(STUNMessageType.SuccessResponse);
		}
		return result;
	}

	public String getUsername()
	{
		STUNUsernameAttribute value = _request.getUsername();
		return (value == null) ? null : value.getValue();
	}

	public void setEvenPort(boolean value)
	{
		_request.setEvenPort(new STUNEvenPortAttribute(this.getReserveNextHigher()));
	}

	public void setNonce(String value)
	{
		_request.setNonce(new STUNNonceAttribute(value));
	}

	public void setRealm(String value)
	{
		_request.setRealm(new STUNRealmAttribute(value));
	}

	public void setReserveNextHigher(boolean value)
	{
		// This replaces the whole even-port attribute, so afterwards getEvenPort also returns
		// true, whatever the value passed.
		_request.setEvenPort(new STUNEvenPortAttribute(value));
	}

	public void setUsername(String value)
	{
		_request.setUsername(new STUNUsernameAttribute(value));
	}
}
