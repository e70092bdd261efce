/*
 * Represents a peer-reflexive UDP candidate that takes its base address and message broker from
 * baseCandidate. When that base is a host candidate, it links itself to the host and derives its
 * priority from type preference 110 and the host's local preference.
 */
package fm.icelink;

class ICEUdpPeerReflexiveCandidate extends ICEUdpCandidate
{
	public ICEUdpPeerReflexiveCandidate(
		String address,
		int port,
		int componentId,
		String foundation,
		int priority,
		ICEUdpCandidate baseCandidate)
	{
		super(address, port, componentId, foundation, priority);

		// init base address
		super.updateFromBaseCandidate(baseCandidate);

		// init message broker and priority
		if (baseCandidate != null)
		{
			super.setMessageBroker(baseCandidate.getMessageBroker());

			if (baseCandidate instanceof ICEUdpHostCandidate)
			{
				ICEUdpHostCandidate hostCandidate = (ICEUdpHostCandidate)baseCandidate;
				hostCandidate.setPeerReflexiveCandidate(this);
				super.setPriority(_typePreference, hostCandidate.getLocalPreference());
			}
		}
	}

	private static byte _typePreference = 110;

	@Override
	public TransportAddress getServerAddress()
	{
		return null;
	}
}
