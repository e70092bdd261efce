/*
 * Represents a UDP candidate whose address a STUN server reported as the public mapping of a base
 * candidate. The constructor copies state from the base and records the server address. It also
 * inherits the base's broker and, for a host base, links back to it and sets priority from type
 * preference 100.
 */
package fm.icelink;

class ICEUdpServerReflexiveCandidate extends ICEUdpCandidate
{
	public ICEUdpServerReflexiveCandidate(String foundation, int componentID, int priority, String ipAddress, int port, ICEUdpCandidate baseCandidate, TransportAddress serverAddress)
	{
		super(foundation, componentID, priority, ipAddress, port);
		
		super.updateFromBaseCandidate(baseCandidate);
		this.setServerAddress(serverAddress);
		
		if (baseCandidate != null)
		{
			super.setMessageBroker(baseCandidate.getMessageBroker());
			
			if (baseCandidate instanceof ICEUdpHostCandidate)
			{
				ICEUdpHostCandidate hostCandidate = (ICEUdpHostCandidate)baseCandidate;
				hostCandidate.setServerReflexiveCandidate(this);
				super.setPriority(_typePreference, hostCandidate.getLocalPreference());
			}
		}
	}
	
	@Override
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	private void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}
	
	private TransportAddress _serverAddress;
	private static byte _typePreference = 100;
}
