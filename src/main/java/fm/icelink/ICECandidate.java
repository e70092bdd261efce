/*
 * Models one ICE connectivity candidate as an IP address and port, together with the ICE
 * component, media stream and credentials it belongs to. Candidates arrive from SDP through
 * fromSDPCandidateAttribute, which picks the concrete subclass by candidate type, and leave
 * through toSDPCandidateAttribute or toCandidate, which rebuild the attribute from the candidate's
 * type, base and priority. The component id, media type and stream index are fixed in the
 * constructor, while the base address is filled in later by updateFromBaseCandidate. Callback
 * fields are stored here for the owning code to assign and invoke.
 */
package fm.icelink;

import fm.Action3;
import fm.BitAssistant;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.Function3;
import fm.IntegerExtensions;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

/**
 * Represents a connectivity candidate that can be used with the ICE protocol.
 */
abstract class ICECandidate extends TransportAddress
{
	/**
	 * Calculates the priority of an ICE candidate.
	 * 
	 * @param typePreference The type preference.
	 * @param localPreference The local preference.
	 * @param componentId The ICE component id.
	 */
	public static long calculatePriority(byte typePreference, int localPreference, int componentId)
	{
		// Each failure inside the try, including the checked Exception thrown by the range checks,
		// is rethrown unchecked, so callers need no throws clause.
		try
		{
			if (typePreference > 126 || typePreference < 0)
			{
				throw new Exception("typePreference must be an integer from 0 to 126 inclusive.");
			}
			if (componentId < 1 || componentId > 256)
			{
				throw new Exception("componentId must be an integer from 1 to 256 inclusive.");
			}

			// The type preference fills the top byte, the local preference the middle bits and 256
			// minus the component id the low byte. For example, 126, 65535 and component 1 give
			// 2113929216 + 16776960 + 255 = 2130706431. A higher component id lowers the result,
			// so component 2 ends in 254.
			long priority = (typePreference * 16777216) + (localPreference * 256) + (256 - componentId);
			// A negative sum, such as one from a negative localPreference, is returned as 0 rather
			// than as a negative priority.
			return priority < 0 ? 0 : priority;
		}
		catch (Throwable ex)
		{
			// rethrow never returns, and throwing its declared result lets the method end without
			// a return statement.
			throw rethrow(ex);
		}
	}

	/**
	 * Builds the concrete candidate subclass named by the attribute's candidate type and copies
	 * the attribute's priority. The ICE component supplies the component id, media type and stream
	 * index.
	 */
	public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute attribute, ICEComponent iceComponent)
	{
		try
		{
			ICECandidate newCandidate = null;

			String candidateType = attribute.getCandidateType();
			if (candidateType == null ? candidateType == SDPCandidateType.getHost() : candidateType.equals(SDPCandidateType.getHost()))
			{
				// Host candidates carry only their own address and have no base or related
				// candidate.
				newCandidate = new ICEUdpHostCandidate(attribute.getConnectionAddress(), attribute.getPort(), iceComponent.getId(), iceComponent.getSdpMediaType(), iceComponent.getMediaStreamIndex());
			}
			else if (attribute.getCandidateType() == null ? attribute.getCandidateType() == SDPCandidateType.getServerReflexive() : attribute.getCandidateType().equals(SDPCandidateType.getServerReflexive()))
			{
				// For server reflexive candidates, the related address and port from SDP become a
				// host candidate that serves as the base.
				newCandidate = new ICEUdpServerReflexiveCandidate(attribute.getConnectionAddress(), attribute.getPort(), iceComponent.getId(), iceComponent.getSdpMediaType(), iceComponent.getMediaStreamIndex(), new ICEUdpHostCandidate(attribute.getRelatedAddress(), attribute.getRelatedPort(), iceComponent.getId(), iceComponent.getSdpMediaType(), iceComponent.getMediaStreamIndex()), new TransportAddress("127.0.0.1", 3478));
			}
			else if (attribute.getCandidateType() == null ? attribute.getCandidateType() == SDPCandidateType.getPeerReflexive() : attribute.getCandidateType().equals(SDPCandidateType.getPeerReflexive()))
			{
				// Peer reflexive candidates also get a host base built from the related address
				// and port, but they take no server address.
				newCandidate = new ICEUdpPeerReflexiveCandidate(attribute.getConnectionAddress(), attribute.getPort(), iceComponent.getId(), iceComponent.getSdpMediaType(), iceComponent.getMediaStreamIndex(), new ICEUdpHostCandidate(attribute.getRelatedAddress(), attribute.getRelatedPort(), iceComponent.getId(), iceComponent.getSdpMediaType(), iceComponent.getMediaStreamIndex()));
			}
			else if (attribute.getCandidateType() == null ? attribute.getCandidateType() == SDPCandidateType.getRelayed() : attribute.getCandidateType().equals(SDPCandidateType.getRelayed()))
			{
				// For relayed candidates, the related address is passed as a plain
				// TransportAddress, which toSDPCandidateAttribute later reads back as the mapped
				// address.
				newCandidate = new ICEUdpRelayedCandidate(attribute.getConnectionAddress(), attribute.getPort(), iceComponent.getId(), iceComponent.getSdpMediaType(), iceComponent.getMediaStreamIndex(), null, new TransportAddress(attribute.getRelatedAddress(), attribute.getRelatedPort()), new TransportAddress("127.0.0.1", 3478), 0, null, null, null, null);
			}
			else
			{
				// Any other candidate type reaches here, and the exception escapes unchecked
				// through rethrow.
				throw new Exception("Only host, server reflexive, peer reflexive, and relayed candidates are supported by ICE.");
			}

			// The priority advertised in SDP replaces whatever priority the subclass constructor
			// may have set.
			newCandidate.setPriority(attribute.getPriority());

			return newCandidate;
		}
		catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	/**
	 * The three base fields stay unset until updateFromBaseCandidate is called with a non-null
	 * candidate.
	 */
	private String _baseCandidateIPAddress;
	public String getBaseCandidateIPAddress() { return _baseCandidateIPAddress; }
	private void setBaseCandidateIPAddress(String value) { _baseCandidateIPAddress = value; }

	private int _baseCandidatePort;
	public int getBaseCandidatePort() { return _baseCandidatePort; }
	private void setBaseCandidatePort(int value) { _baseCandidatePort = value; }

	private String _baseCandidateString;
	public String getBaseCandidateString() { return _baseCandidateString; }
	private void setBaseCandidateString(String value) { _baseCandidateString = value; }

	private boolean _closing;
	boolean getClosing() { return _closing; }
	void setClosing(boolean value) { _closing = value; }

	private int _componentId;
	int getComponentId() { return _componentId; }
	private void setComponentId(int value) { _componentId = value; }

	private boolean _disableKeepAliveThread;
	boolean getDisableKeepAliveThread() { return _disableKeepAliveThread; }
	void setDisableKeepAliveThread(boolean value) { _disableKeepAliveThread = value; }

	private SingleFunction _findMatchingCandidatePair;
	SingleFunction getFindMatchingCandidatePair() { return _findMatchingCandidatePair; }
	void setFindMatchingCandidatePair(SingleFunction value) { _findMatchingCandidatePair = value; }

	private DoubleFunction _findMatchingLocalCandidate;
	DoubleFunction getFindMatchingLocalCandidate() { return _findMatchingLocalCandidate; }
	void setFindMatchingLocalCandidate(DoubleFunction value) { _findMatchingLocalCandidate = value; }

	/**
	 * Hashes the candidate type, the base IP and the server address (or "-" when there is none)
	 * with MD5 and returns the hash as hex. Candidates that share all three values therefore share
	 * a foundation.
	 */
	public String getFoundation()
	{
		TransportAddress serverAddress = getServerAddress();
		return BitAssistant.getHexString(Crypto.getMd5Hash(StringExtensions.format("{0}|{1}|{2}", SDPCandidateType.getCandidateTypeForCandidate(this), getBaseCandidateIPAddress(), serverAddress != null ? serverAddress.toString() : "-")));
	}

	private int _mediaStreamIndex;
	int getMediaStreamIndex() { return _mediaStreamIndex; }
	private void setMediaStreamIndex(int value) { _mediaStreamIndex = value; }

	private Action3 _onData;
	Action3 getOnData() { return _onData; }
	void setOnData(Action3 value) { _onData = value; }

	private SingleAction _onLearnedCandidate;
	SingleAction getOnLearnedCandidate() { return _onLearnedCandidate; }
	void setOnLearnedCandidate(SingleAction value) { _onLearnedCandidate = value; }

	private EmptyAction _onNominatedPairFound;
	EmptyAction getOnNominatedPairFound() { return _onNominatedPairFound; }
	void setOnNominatedPairFound(EmptyAction value) { _onNominatedPairFound = value; }

	private SingleAction _onRelayFailure;
	SingleAction getOnRelayFailure() { return _onRelayFailure; }
	void setOnRelayFailure(SingleAction value) { _onRelayFailure = value; }

	private Function3 _onSendData;
	Function3 getOnSendData() { return _onSendData; }
	void setOnSendData(Function3 value) { _onSendData = value; }

	private SingleFunction _onSendRequest;
	SingleFunction getOnSendRequest() { return _onSendRequest; }
	void setOnSendRequest(SingleFunction value) { _onSendRequest = value; }

	private SingleFunction _onSendResponse;
	SingleFunction getOnSendResponse() { return _onSendResponse; }
	void setOnSendResponse(SingleFunction value) { _onSendResponse = value; }

	private Action3 _onSTUNMessage;
	Action3 getOnSTUNMessage() { return _onSTUNMessage; }
	void setOnSTUNMessage(Action3 value) { _onSTUNMessage = value; }

	private SingleAction _onValidPairFound;
	SingleAction getOnValidPairFound() { return _onValidPairFound; }
	void setOnValidPairFound(SingleAction value) { _onValidPairFound = value; }

	private String _password;
	String getPassword() { return _password; }
	void setPassword(String value) { _password = value; }

	private String _peerPassword;
	String getPeerPassword() { return _peerPassword; }
	void setPeerPassword(String value) { _peerPassword = value; }

	private String _peerUsername;
	String getPeerUsername() { return _peerUsername; }
	void setPeerUsername(String value) { _peerUsername = value; }

	private long _priority;
	
	/**
	 * Gets the candidate's priority.
	 */
	public long getPriority() { return _priority; }
	
	/**
	 * Sets the candidate's priority.
	 * 
	 * @param value The priority.
	 */
	public void setPriority(long value) { _priority = value; }

	public String getRedundancyKey()
	{
		// The key joins this candidate's address and port with its base candidate's string form,
		// so it depends on updateFromBaseCandidate having been called.
		return StringExtensions.format("{0}:{1} BASE {2}", super.getIPAddress(), IntegerExtensions.toString(Integer.valueOf(super.getPort())), getBaseCandidateString());
	}

	private ICEAgentRole _role;
	ICEAgentRole getRole() { return _role; }
	void setRole(ICEAgentRole value) { _role = value; }

	private String _sdpMediaType;
	String getSdpMediaType() { return _sdpMediaType; }
	private void setSdpMediaType(String value) { _sdpMediaType = value; }

	private long _tieBreaker;
	long getTieBreaker() { return _tieBreaker; }
	void setTieBreaker(long value) { _tieBreaker = value; }

	private String _username;
	String getUsername() { return _username; }
	void setUsername(String value) { _username = value; }

	/**
	 * The component id, media type and stream index have private setters that are called only
	 * here, so they cannot change after construction.
	 */
	public ICECandidate(String iPAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(iPAddress, port);

		setComponentId(componentId);
		setSdpMediaType(sdpMediaType);
		setMediaStreamIndex(mediaStreamIndex);
	}

	public void raiseLearnedCandidate(ICECandidate candidate)
	{
		// The learned-candidate callback must be set before this is called, because it is invoked
		// without a null check.
		getOnLearnedCandidate().invoke(candidate);
	}

	public abstract TransportAddress getServerAddress();

	public void setPriority(byte typePreference, int localPreference)
	{
		// The component id given at construction fills the low byte of the calculated priority.
		setPriority(ICECandidate.calculatePriority(typePreference, localPreference, getComponentId()));
	}

	public Candidate toCandidate()
	{
		Candidate candidate = new Candidate();
		// The media stream index goes into the candidate as its SDP media index, and the full
		// candidate attribute is stored as its text form.
		candidate.setSdpMediaIndex(new NullableInteger(getMediaStreamIndex()));
		candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
		return candidate;
	}

	/**
	 * Chooses the related address by candidate type: reflexive candidates report their base, and
	 * relayed candidates report their mapped address. Host candidates keep a null address and port
	 * 0.
	 */
	public static SDPCandidateAttribute toSDPCandidateAttribute(ICECandidate candidate)
	{
		String candidateType = SDPCandidateType.getCandidateTypeForCandidate(candidate);
		String relatedAddress = null;
		int relatedPort = 0;

		if ((candidateType == null ? candidateType == SDPCandidateType.getServerReflexive() : candidateType.equals(SDPCandidateType.getServerReflexive())) || (candidateType == null ? candidateType == SDPCandidateType.getPeerReflexive() : candidateType.equals(SDPCandidateType.getPeerReflexive())))
		{
			relatedAddress = candidate.getBaseCandidateIPAddress();
			relatedPort = candidate.getBaseCandidatePort();
		}
		else if (candidateType == null ? candidateType == SDPCandidateType.getRelayed() : candidateType.equals(SDPCandidateType.getRelayed()))
		{
			// The cast requires any candidate whose type is relayed to be an
			// ICEUdpRelayedCandidate.
			TransportAddress mappedAddress = ((ICEUdpRelayedCandidate)candidate).getMappedAddress();
			relatedAddress = mappedAddress.getIPAddress();
			relatedPort = mappedAddress.getPort();
		}

		return new SDPCandidateAttribute(candidate.getFoundation(), candidate.getComponentId(), candidate.getPriority(), candidate.getIPAddress(), candidate.getPort(), candidateType, relatedAddress, relatedPort);
	}

	public SDPCandidateAttribute toSDPCandidateAttribute()
	{
		return toSDPCandidateAttribute(this);
	}
	
	public void updateFromBaseCandidate(ICECandidate baseCandidate)
	{
		// A null base is ignored, and any earlier base values are kept.
		if (baseCandidate != null)
		{
			setBaseCandidateIPAddress(baseCandidate.getIPAddress());
			setBaseCandidatePort(baseCandidate.getPort());
			setBaseCandidateString(baseCandidate.toString());
		}
	}
	
	@Override
	public String toString()
	{
		String type = "Unknown";
		try
		{
			type = SDPCandidateType.getCandidateTypeForCandidate(this);
			// A host type is shown as "private" and a relay type as "relay". Every other type,
			// including null, is shown as "public".
			type = (type == null ? type == "host" : type.equals("host"))
				? "private" 
				: (type == null ? type == "relay" : type.equals("relay"))
				? "relay" 
				: "public";
		}
		catch (Exception ex) 
		{
			// the type cannot be determined, so it is reported as unknown
			type = "Unknown";
		}
		
		return StringExtensions.format("{0}:{1} ({2})", super.getIPAddress(), IntegerExtensions.toString(Integer.valueOf(super.getPort())), type);
	}

	// Throws any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast to T is erased at run time, so the original throwable is thrown
		// unchanged even when it is checked.
		throw (T) thrown;
	}
}
