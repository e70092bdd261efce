/*
 * Connects the link to peers through an ICE agent: initialization resolves every configured server
 * address through DNS, create or accept then build the agent once in a role and start
 * offer/answer, and agent events are forwarded as link and stream events. initializeInternal must
 * finish before the agent is built, because createAgent reads the resolved address array it fills.
 * Success and failure callbacks travel on the agent's argument objects as dynamic values and are
 * read back in the completion handlers. Each ICE media stream carries its link Stream under a
 * fixed key, which is how received RTP, RTCP and SCTP find their stream.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.DoubleAction;
import fm.Dns;
import fm.EmptyAction;
import fm.Global;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/// 
/// ICE and peer-to-peer protocol for LAN/WAN environments.
/// 
public class Link extends BaseLink {

	/**
	 * Key under which each ICE media stream stores its link Stream, written by setStream and read
	 * by getStream.
	 */
	private static String _streamKey = "fm.icelink.stream";

	/**
	 * One slot per configured server address, in configuration order, filled by dnsResolveCallback
	 * at the index carried in its state.
	 */
	private TransportAddress[] _resolvedServerAddresses;
	private ICEAgent _agent = null;
	/**
	 * Number of DNS lookups still pending; read and decremented only while holding
	 * _resolvesRemainingLock.
	 */
	private int _resolvesRemaining = 0;
	private Object _resolvesRemainingLock = new Object();

	@Override
	void acceptInternal(AcceptArgs acceptArgs, EmptyAction onSuccess, SingleAction onFailure) {
		// The agent is built only once, so whichever of create or accept runs first fixes its
		// role; an accept without a prior create makes it Controlled.
		if (_agent == null) {
			_agent = createAgent(ICEAgentRole.Controlled);
			attachEvents();
		}

		final ICEAcceptArgs agentArgs = new ICEAcceptArgs(acceptArgs.getOfferAnswer());
		agentArgs.setOnFailure(new SingleAction<ICEAcceptFailureArgs>() { public void invoke(ICEAcceptFailureArgs args) { try { onAcceptInternalFailure(args); } catch (Exception ex) { } } });
		agentArgs.setOnSuccess(new SingleAction<ICEAcceptSuccessArgs>() { public void invoke(ICEAcceptSuccessArgs args) { try { onAcceptInternalSuccess(args); } catch (Exception ex) { } } });
		// The caller's callbacks ride on the args so onAcceptInternalSuccess or
		// onAcceptInternalFailure can fetch them; any exception those handlers throw is swallowed
		// by the wrappers above.
		agentArgs.setDynamicValue("success", onSuccess);
		agentArgs.setDynamicValue("failure", onFailure);

		_agent.accept(agentArgs);
	}

	@Override
	void addRemoteCandidateInternal(Candidate remoteCandidate) {
		// Requires an agent, so this must follow a create or accept.
		_agent.addRemoteCandidate(remoteCandidate);
	}

	/**
	 * Each handler is wrapped so an exception it throws is discarded instead of reaching the
	 * agent.
	 */
	private void attachEvents() {
		_agent.addOnInit(new SingleAction<ICEAgentInitArgs>() { public void invoke(ICEAgentInitArgs args) { try { onAgentInit(args); } catch (Exception ex) { } } });
		_agent.addOnUp(new SingleAction<ICEAgentUpArgs>() { public void invoke(ICEAgentUpArgs args) { try { onAgentUp(args); } catch (Exception ex) { } } });
		_agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() { public void invoke(ICEAgentCandidateArgs args) { try { onAgentCandidate(args); } catch (Exception ex) { } } });
		_agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() { public void invoke(ICEAgentReceiveRTPArgs args) { try { onAgentReceiveRTP(args); } catch (Exception ex) { } } });
		_agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() { public void invoke(ICEAgentReceiveRTCPArgs args) { try { onAgentReceiveRTCP(args); } catch (Exception ex) { } } });
		_agent.addOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() { public void invoke(ICEAgentReceiveSCTPArgs args) { try { onAgentReceiveSCTP(args); } catch (Exception ex) { } } });
		_agent.addOnDown(new SingleAction<ICEAgentDownArgs>() { public void invoke(ICEAgentDownArgs args) { try { onAgentDown(args); } catch (Exception ex) { } } });
	}

	@Override
	void closeInternal(CloseArgs closeArgs, SingleAction<Exception> onFailure) {
		// With no agent there is nothing to disconnect, so the callback is told at once that
		// closing finished with a null exception.
		if (_agent == null) {
			onFailure.invoke(null);
		}
		else {
			final ICEDisconnectArgs agentArgs = new ICEDisconnectArgs(closeArgs.getReason());
			agentArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() { public void invoke(ICEDisconnectCompleteArgs args) { try { onDisconnectComplete(args); } catch (Exception ex) { } } });
			// Stored under "complete" and handed the disconnect result by onDisconnectComplete.
			agentArgs.setDynamicValue("complete", onFailure);

			_agent.disconnect(agentArgs);
		}
	}

	private ICEAgent createAgent(ICEAgentRole role) {
		CandidateMode candidateMode = super.getCandidateMode();

		// Building the media streams here also binds each link Stream to its ICE stream, so
		// receive events can be routed once the agent runs.
		return new ICEAgent(
			role,
			_resolvedServerAddresses,
			getMediaStreams(),
			super.getRelayUsernames(),
			super.getRelayRealms(),
			super.getRelayPasswords(),
			super.getDtlsCertificate(),
			candidateMode == null ? candidateMode == CandidateMode.Early : candidateMode.equals(CandidateMode.Early),
			super.getEarlyCandidatesTimeout(),
			super.getVirtualAdapters(),
			super.getSuppressPrivateCandidates(),
			super.getSuppressPublicCandidates(),
			super.getSuppressRelayCandidates()
		);
	}

	@Override
	void createInternal(CreateArgs createArgs, boolean controlling, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure) {
		if (_agent == null) {
			// A controlling create makes the agent Controlling, which onCreateInternalFailure
			// later reads to word the failure as "offer" rather than "answer".
			_agent = createAgent(controlling ? ICEAgentRole.Controlling : ICEAgentRole.Controlled);
			attachEvents();
		}

		final ICECreateArgs agentArgs = new ICECreateArgs();
		agentArgs.setOnFailure(new SingleAction<ICECreateFailureArgs>() { public void invoke(ICECreateFailureArgs args) { try { onCreateInternalFailure(args); } catch (Exception ex) { } } });
		agentArgs.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() { public void invoke(ICECreateSuccessArgs args) { try { onCreateInternalSuccess(args); } catch (Exception ex) { } } });
		agentArgs.setDynamicValue("success", onSuccess);
		agentArgs.setDynamicValue("failure", onFailure);

		_agent.create(agentArgs);
	}

	final void dnsResolveCallback(String[] addresses, Object state) {
		LinkInitializeState localState = (LinkInitializeState)state;

		// An empty or missing result falls back to the host itself when it is already an IP
		// literal, and otherwise to the loopback address with an error logged.
		if (addresses == null || ArrayExtensions.getLength(addresses) == 0) {
			String address = "127.0.0.1";

			if (TransportAddress.isIPAddress(localState.getHost())) {
				address = localState.getHost();
			}
			else {
				Log.errorFormat("Server address \'{0}\' could not be resolved. Defaulting to \'{1}\'.", new String[] { localState.getHost(), "127.0.0.1" });
			}

			addresses = new String[] { address };
		}

		// Only the first resolved address is used.
		TransportAddress transportAddress = new TransportAddress(addresses[0], localState.getPort());
		String host = localState.getHost();
		if (host == null ? host != transportAddress.toString() : !host.equals(transportAddress.toString())) {
			Log.infoFormat("Server address \'{0}\' resolved to {1}.", new String[] { localState.getHost(), transportAddress.toString() });
		}

		// The lookups run concurrently, so the slot write and the decrement share one lock; with
		// three servers the counter goes 3, 2, 1, 0 and only the callback that reaches 0 moves on
		// to call onComplete, outside the lock.
		synchronized (_resolvesRemainingLock) {
			_resolvedServerAddresses[localState.getIndex()] = transportAddress;
			_resolvesRemaining--;

			if (_resolvesRemaining > 0) {
				return;
			}
		}

		if (localState.getComplete() != null) {
			localState.getComplete().invoke(this);
		}
	}

	private void doRaiseReceiveRTCP(RTCPPacket[] arrivalRTCPPackets, ICEMediaStream arrivalMediaStream, int streamIndex, int mediaIndex) {
		// A Stream rebuilt from the ICE stream goes to the link-level event, while the Stream
		// stored on the ICE stream gets its own event first.
		Stream matchingStream = Stream.fromICEMediaStream(arrivalMediaStream);

		Stream arrivalStream = getStream(arrivalMediaStream);
		arrivalStream.doRaiseReceiveRTCP(this, arrivalRTCPPackets, streamIndex, mediaIndex);

		super.raiseReceiveRTCP(arrivalRTCPPackets, matchingStream, streamIndex);
	}

	private void doRaiseReceiveRTP(RTPPacket arrivalRTPPacket, ICEMediaStream arrivalMediaStream, ICEMediaFormat arrivalMediaFormat, int streamIndex, int mediaIndex) {
		Stream matchingStream = Stream.fromICEMediaStream(arrivalMediaStream);
		// Null when no format on the stream has the packet's payload type.
		StreamFormat matchingStreamFormat = getMatchingStreamFormat(matchingStream, arrivalMediaFormat);

		Stream arrivalStream = getStream(arrivalMediaStream);
		arrivalStream.doRaiseReceiveRTP(this, arrivalRTPPacket, streamIndex, mediaIndex, matchingStreamFormat);

		super.raiseReceiveRTP(arrivalRTPPacket, matchingStream, streamIndex, matchingStreamFormat);
	}

	private void doRaiseReceiveSCTP(SCTPMessage arrivalSCTPMessage, int channelIndex, ICEMediaStream arrivalMediaStream, int streamIndex, int mediaIndex) {
		Stream matchingStream = Stream.fromICEMediaStream(arrivalMediaStream);

		Stream arrivalStream = getStream(arrivalMediaStream);
		arrivalStream.doRaiseReceiveSCTP(this, arrivalSCTPMessage, channelIndex, streamIndex, mediaIndex);

		super.raiseReceiveSCTP(arrivalSCTPMessage, channelIndex, matchingStream, streamIndex);
	}

	private CandidateType getCandidateTypeFromSDP(String sdpType) {
		// Server-reflexive and peer-reflexive types both map to Public, relayed maps to Relay, and
		// any other type maps to Private.
		if (sdpType == null ? sdpType != SDPCandidateType.getServerReflexive() : !sdpType.equals(SDPCandidateType.getServerReflexive())) {
			if (sdpType == null ? sdpType != SDPCandidateType.getPeerReflexive() : !sdpType.equals(SDPCandidateType.getPeerReflexive())) {
				if (sdpType == null ? sdpType != SDPCandidateType.getRelayed() : !sdpType.equals(SDPCandidateType.getRelayed())) {
					return CandidateType.Private;
				}
				else {
					return CandidateType.Relay;
				}
			}
			else {
				return CandidateType.Public;
			}
		}
		else {
			return CandidateType.Public;
		}
	}

	/// 
	/// Get value indicating whether this link is relayed.
	/// 
	public boolean getIsRelayed() {
		boolean result = false;

		// True as soon as any negotiated stream is relayed; false when none is or when the
		// per-stream answer is null.
		boolean[] isStreamRelayed = getIsStreamRelayed();
		if (isStreamRelayed != null) {
			for (int i = 0; i < ArrayExtensions.getLength(isStreamRelayed); i++) {
				if (isStreamRelayed[i]) {
					return true;
				}
			}
		}

		return result;
	}

	/// 
	/// Get a list of values indicating which negotiated streams are relayed.
	/// 
	public boolean[] getIsStreamRelayed() {
		boolean[] result = null;

		CandidateType[] localCandidateTypes = getLocalCandidateTypes();
		CandidateType[] remoteCandidateTypes = getRemoteCandidateTypes();
		// Local and remote types are paired by index, so the answer is null when their counts
		// differ.
		if (ArrayExtensions.getLength(localCandidateTypes) != ArrayExtensions.getLength(remoteCandidateTypes)) {
			result = null;
		}
		else {
			result = new boolean[ArrayExtensions.getLength(localCandidateTypes)];

			for (int i = 0; i < ArrayExtensions.getLength(result); i++) {
				CandidateType localCandidateType = localCandidateTypes[i];
				CandidateType remoteCandidateType = remoteCandidateTypes[i];
				// A stream counts as relayed if either end of its active pair is a Relay
				// candidate; local [Relay, Private] with remote [Private, Private] yields [true,
				// false].
				result[i] = (localCandidateType == null ? localCandidateType == CandidateType.Relay : localCandidateType.equals(CandidateType.Relay)) || (remoteCandidateType == null ? remoteCandidateType == CandidateType.Relay : remoteCandidateType.equals(CandidateType.Relay));
			}
		}

		return result;
	}

	/// 
	/// Get the active local candidates.
	/// 
	/// @return The active local candidates.
	public Candidate[] getLocalCandidates() {
		// Before an agent exists, and for components with no active pair, nothing is added, so the
		// result can be empty but is never null.
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();

		if (_agent != null) {
			if (_agent.getMediaStreams() != null) {
				for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
					for (ICEComponent component : mediaStream.getComponents()) {
						if (component.getActiveCandidatePair() != null) {
							ICECandidate localCandidate = component.getActiveCandidatePair().getLocalCandidate();
							if (localCandidate != null) {
								candidates.add(localCandidate.toCandidate());
							}
						}
					}
				}
			}
		}

		return candidates.toArray(new Candidate[0]);
	}

	/// 
	/// Get the active local candidate types.
	/// 
	/// @return The active local candidate types.
	public CandidateType[] getLocalCandidateTypes() {
		ArrayList<CandidateType> candidateTypes = new ArrayList<CandidateType>();

		if (_agent != null) {
			if (_agent.getMediaStreams() != null) {
				for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
					for (ICEComponent component : mediaStream.getComponents()) {
						if (component.getActiveCandidatePair() != null) {
							// Adds one entry per active pair, so the list lines up index by index
							// with getRemoteCandidateTypes for getIsStreamRelayed.
							candidateTypes.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getLocalCandidate())));
						}
					}
				}
			}
		}

		return candidateTypes.toArray(new CandidateType[0]);
	}

	private StreamFormat getMatchingStreamFormat(Stream matchingStream, ICEMediaFormat arrivalMediaFormat) {
		StreamFormat result = null;

		for (StreamFormat format : matchingStream.getFormats()) {
			// Returns the first format whose payload type equals the RTP payload type of the
			// arriving format.
			if (format.getPayloadType() == arrivalMediaFormat.getRtpPayloadType()) {
				return format;
			}
		}

		return result;
	}

	private ICEMediaStream[] getMediaStreams() {
		ArrayList<ICEMediaStream> iceStreams = new ArrayList<ICEMediaStream>();

		// Dynamic RTP payload types start at 96, and the value left in the holder after each
		// stream is converted becomes the starting value for the next stream.
		int _dynamicPayloadType = 96;
		int i = 0;
		for (Stream stream : super.getStreams()) {
			IntegerHolder holder = new IntegerHolder(0);
			// The running index i gives each stream its position among the link's streams.
			ICEMediaStream iceStream = Stream.toICEMediaStream(stream, _dynamicPayloadType, holder, _resolvedServerAddresses, i++);
			_dynamicPayloadType = holder.getValue();

			StreamProtocol protocol = iceStream.getProtocol();
			// SCTP streams take the SCTP port range and all other protocols take the RTP range.
			if (protocol == null ? protocol == StreamProtocol.Sctp : protocol.equals(StreamProtocol.Sctp)) {
				iceStream._portMin = super.getSctpPortMin();
				iceStream._portMax = super.getSctpPortMax();
			}
			else {
				iceStream._portMin = super.getRtpPortMin();
				iceStream._portMax = super.getRtpPortMax();
			}

			iceStream._maxQueuedPackets = stream.getMaxQueuedPackets();
			iceStream.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());

			iceStreams.add(iceStream);

			// Binds the link Stream to the ICE stream so getStream can recover it when packets
			// arrive.
			setStream(iceStream, stream);
		}
		
		return iceStreams.toArray(new ICEMediaStream[0]);
	}

	/// 
	/// Get the active remote candidates.
	/// 
	/// @return The active remote candidates.
	public Candidate[] getRemoteCandidates() {
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();

		if (_agent != null) {
			if (_agent.getMediaStreams() != null) {
				for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
					for (ICEComponent component : mediaStream.getComponents()) {
						if (component.getActiveCandidatePair() != null) {
							ICECandidate remoteCandidate = component.getActiveCandidatePair().getRemoteCandidate();
							if (remoteCandidate != null) {
								candidates.add(remoteCandidate.toCandidate());
							}
						}
					}
				}
			}
		}

		return candidates.toArray(new Candidate[0]);
	}

	/// 
	/// Get the active remote candidate types.
	/// 
	/// @return The active remote candidate types.
	public CandidateType[] getRemoteCandidateTypes() {
		ArrayList<CandidateType> candidateTypes = new ArrayList<CandidateType>();

		if (_agent != null) {
			if (_agent.getMediaStreams() != null) {
				for (ICEMediaStream mediaStream : _agent.getMediaStreams()) {
					for (ICEComponent component : mediaStream.getComponents()) {
						if (component.getActiveCandidatePair() != null) {
							candidateTypes.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getRemoteCandidate())));
						}
					}
				}
			}
		}

		return candidateTypes.toArray(new CandidateType[0]);
	}

	private Stream getStream(ICEMediaStream iceMediaStream) {
		// Yields null if the stored value is absent or not a Stream.
		return (Stream)Global.tryCast(iceMediaStream.getDynamicValue(_streamKey), Stream.class);
	}

	@Override
	void initializeInternal(final SingleAction<Link> onComplete) {
		Log.info("Link initializing with LAN/WAN support.");

		final String[] serverAddresses = super.getServerAddresses();
		// With no servers there is nothing to resolve, so the array is left empty and onComplete
		// runs at once, on the calling thread.
		if (serverAddresses == null || ArrayExtensions.getLength(serverAddresses) == 0) {
			_resolvesRemaining = 0;
			_resolvedServerAddresses = new TransportAddress[_resolvesRemaining];

			if (onComplete != null) {
				onComplete.invoke(this);
			}

			return;
		}

		// The counter is set to the full count before any lookup starts, so it cannot reach zero
		// until every callback has arrived, even if one fires right away.
		_resolvesRemaining = ArrayExtensions.getLength(serverAddresses);
		_resolvedServerAddresses = new TransportAddress[_resolvesRemaining];

		// Resolve server addresses asynchronously.
		for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++) {
			String serverAddress = serverAddresses[i];

			final Holder<String> hostHolder = new Holder<String>(null);
			final IntegerHolder portHolder = new IntegerHolder(0);
			boolean parsed = BaseConference.parseAddress(serverAddress, hostHolder, portHolder);
			String address = hostHolder.getValue();
			int port = portHolder.getValue();

			// An unparsable address is still handed to Dns.resolve, with a null host and port 0,
			// so its slot goes through dnsResolveCallback like the others.
			if (!parsed) {
				Log.errorFormat("Could not parse server address \'{0}\'.", new String[] { serverAddress });

				address = null;
				port = 0;
			}

			final LinkInitializeState state = new LinkInitializeState();
			state.setComplete(onComplete);
			state.setHost(address);
			state.setPort(port);
			// The index tells the callback which slot of _resolvedServerAddresses to fill, since
			// lookups can finish in any order.
			state.setIndex(i);

			Dns.resolve(address, new DoubleAction<String[], Object>() { public void invoke(String[] addresses, Object args) { try { dnsResolveCallback(addresses, args); } catch (Exception ex) { } } }, state);
		}
	}

	final void onAcceptInternalFailure(ICEAcceptFailureArgs args) {
		String reason = null;

		ICEAgentRole agentRole = _agent.getRole();
		// A Controlling agent made the offer and was accepting the answer; any other role was
		// accepting an offer.
		if (agentRole == null ? agentRole == ICEAgentRole.Controlling : agentRole.equals(ICEAgentRole.Controlling)) {
			reason = "Could not accept answer.";
		}
		else {
			reason = "Could not accept offer.";
		}

		// The agent is disconnected before the caller learns of the failure.
		_agent.disconnect(new ICEDisconnectArgs(reason));

		SingleAction<Exception> onFailure = (SingleAction<Exception>)args.getDynamicValue("failure");
		args.unsetDynamicValue("success");
		args.unsetDynamicValue("failure");

		// The message joins the reason with the agent's exception message, for example "Could not
		// accept offer. " followed by that message, and keeps the agent's exception as the cause.
		onFailure.invoke(new Exception(StringExtensions.format("{0} {1}", reason, args.getException().getMessage()), args.getException()));
	}

	final void onAcceptInternalSuccess(ICEAcceptSuccessArgs args) {
		// Both stored callbacks are cleared so the args no longer hold them once one of them has
		// run.
		EmptyAction onSuccess = (EmptyAction)args.getDynamicValue("success");
		args.unsetDynamicValue("success");
		args.unsetDynamicValue("failure");

		onSuccess.invoke();
	}

	final void onAgentCandidate(ICEAgentCandidateArgs args) {
		super.raiseCandidate(args.getCandidate());
	}

	final void onAgentDown(ICEAgentDownArgs args) {
		// Appends the agent's reason in parentheses when one is given, for example "Link closed.
		// (timeout)"; otherwise the text is just "Link closed.".
		String detail = !StringExtensions.isNullOrEmpty(args.getReason()) ? StringExtensions.concat("Link closed.", " (", args.getReason(), ")") : "Link closed.";

		super.raiseDown(new Exception(detail), args.getReason(), args.getDeadStreamDetected(), args.getRelayFailureDetected());
	}

	final void onAgentInit(ICEAgentInitArgs args) {
		ICEAgentRole role = args.getRole();

		// Tells the base link whether this side is Controlling.
		super.raiseInit(role == null ? role == ICEAgentRole.Controlling : role.equals(ICEAgentRole.Controlling));
	}

	final void onAgentReceiveRTCP(ICEAgentReceiveRTCPArgs args) {
		doRaiseReceiveRTCP(args.getPackets(), args.getMediaStream(), args.getStreamIndex(), args.getMediaIndex());
	}

	final void onAgentReceiveRTP(ICEAgentReceiveRTPArgs args) {
		doRaiseReceiveRTP(args.getPacket(), args.getMediaStream(), args.getMediaFormat(), args.getStreamIndex(), args.getMediaIndex());
	}

	final void onAgentReceiveSCTP(ICEAgentReceiveSCTPArgs args) {
		doRaiseReceiveSCTP(args.getMessage(), args.getChannelIndex(), args.getMediaStream(), args.getStreamIndex(), args.getMediaIndex());
	}

	final void onAgentUp(ICEAgentUpArgs args) {
		ArrayList<Stream> negotiatedStreams = new ArrayList<Stream>();
		for (int i = 0; i < ArrayExtensions.getLength(args.getMediaStreams()); i++) {
			ICEMediaStream mediaStream = args.getMediaStreams()[i];

			// Disabled streams are left out of the negotiated set.
			if (!mediaStream.getDisabled()) {
				negotiatedStreams.add(Stream.fromICEMediaStream(mediaStream));
			}
		}

		// Filled before raiseUp so handlers of the up event can already see the negotiated
		// streams.
		__negotiatedStreams = negotiatedStreams.toArray(new Stream[0]);

		super.raiseUp();
	}

	final void onCreateInternalFailure(ICECreateFailureArgs args) {
		String reason = null;

		ICEAgentRole agentRole = _agent.getRole();
		if (agentRole == null ? agentRole == ICEAgentRole.Controlling : agentRole.equals(ICEAgentRole.Controlling)) {
			reason = "Could not create offer.";
		}
		else {
			reason = "Could not create answer.";
		}

		_agent.disconnect(new ICEDisconnectArgs(reason));

		SingleAction<Exception> onFailure = (SingleAction<Exception>)args.getDynamicValue("failure");
		args.unsetDynamicValue("success");
		args.unsetDynamicValue("failure");

		// Same message form as an accept failure, with "create offer" or "create answer" as the
		// reason depending on the role.
		onFailure.invoke(new Exception(StringExtensions.format("{0} {1}", reason, args.getException().getMessage()), args.getException()));
	}

	final void onCreateInternalSuccess(ICECreateSuccessArgs args) {
		SingleAction<OfferAnswer> onSuccess = (SingleAction<OfferAnswer>)args.getDynamicValue("success");
		args.unsetDynamicValue("success");
		args.unsetDynamicValue("failure");

		onSuccess.invoke(args.getOfferAnswer());
	}

	final void onDisconnectComplete(ICEDisconnectCompleteArgs args) {
		SingleAction<Exception> onFailure = (SingleAction<Exception>)args.getDynamicValue("complete");
		args.unsetDynamicValue("complete");

		// Passes on the disconnect result; the exception may be null.
		onFailure.invoke(args.getException());
	}

	@Override
	int sendRTCPInternal(RTCPPacket[] packets, int streamIndex) {
		// Returns -1 when no agent exists; otherwise passes on whatever the agent returns.
		return _agent == null ? -1 : _agent.sendRTCP(packets, streamIndex);
	}

	@Override
	int sendRTPInternal(RTPPacket packet, int payloadType, int streamIndex) {
		// The payload type is narrowed to a byte for the agent, so only values from 0 to 255 keep
		// their meaning.
		return _agent == null ? -1 : _agent.sendRTP(packet, (byte)payloadType, streamIndex);
	}

	@Override
	void sendSCTPInternal(SendSCTPArgs args, int streamIndex) {
		_agent.sendSCTP(args, streamIndex);
	}

	private void setStream(ICEMediaStream mediaStream, Stream stream) {
		mediaStream.setDynamicValue(_streamKey, stream);
	}

}
