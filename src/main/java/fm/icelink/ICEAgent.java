/*
 * Runs one side of an ICE session: it negotiates media streams through an SDP offer and answer,
 * gathers local candidates, drives connectivity checks on a check thread, and then passes received
 * RTP, RTCP and SCTP traffic to subscribers. create and accept may arrive in either order.
 * Whichever finishes second calls doICE, which applies the peer's credentials, pairs each local
 * stream with the peer stream at the same position, and starts the check thread.
 * concludeProcessing is re-run after checks, nominations and DTLS or SCTP completion, and it moves
 * the agent to Completing only once nothing is still running. _stateLock guards the state and the
 * queues that hold peer traffic arriving before completion; those queues are replayed at
 * completion. A 500 ms timer then locks the active pairs and starts keep-alives.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * Implementation of the automatic, UDP-based, ICE agent.
 *
 */
class ICEAgent extends Dynamic {
    /**
     * SDP parsed from the peer's offer or answer in accept; create and doICE later read its media
     * descriptions and session-level ICE credentials from it.
     */
    private SDPMessage _acceptMessage;
    /**
     * Non-null once accept has run; create and finishCreate test it to decide whether this agent
     * is answering an offer and whether ICE can start.
     */
    private ICEAcceptArgs _acceptArgs;
    /**
     * Non-null once create has run; accept tests it to decide whether the incoming SDP is an
     * answer to this agent's own offer.
     */
    private ICECreateArgs _createArgs;
    /**
     * Set while a disconnect is in progress, so a second concurrent disconnect throws;
     * disconnectComplete or the disconnect error path clears it.
     */
    private ICEDisconnectArgs _disconnectArgs;
    /**
     * Stored by gatherCandidatesEarly and invoked from the early-candidate timeout with the
     * collected candidates and the pending SDP message.
     */
    private DoubleAction _gatherCandidatesEarlyCallback;
    private TimeoutTimer _earlyCandidatesTimer = null;
    /**
     * Candidates collected while early gathering is on; processCandidate appends under
     * _earlyCandidateResultsLock and the timeout takes an array snapshot under the same lock.
     */
    private ArrayList _earlyCandidateResults = new ArrayList();
    private Object _earlyCandidateResultsLock = new Object();
    /**
     * The negotiated local streams, in SDP media-description order; position i must line up with
     * description i of both SDP messages, because candidate and send indexes are resolved by
     * position.
     */
    private ArrayList __mediaStreams = new ArrayList();
    /**
     * Guards _state, the create, accept and disconnect argument fields, and the four queues of
     * peer traffic, so that queueing and replaying cannot interleave.
     */
    private Object _stateLock = new Object();
    /**
     * Becomes true in doICE after the check thread starts; until then, local candidates are held
     * in _candidateArgsQueue unless early candidates are enabled.
     */
    private boolean _peerReady = false;
    private Object _peerReadyLock = new Object();
    private ArrayList _candidateArgsQueue = new ArrayList();
    /**
     * Queued peer SCTP messages that arrived before the agent reached Completing;
     * concludeProcessing replays and clears it.
     */
    private ArrayList _peerSCTPMessageArgsQueue = new ArrayList();
    /**
     * Queued peer RTP packets that arrived before Completing; each entry keeps the packet, local
     * candidate, remote address, format and stream for replay.
     */
    private ArrayList _peerRTPPacketArgsQueue = new ArrayList();
    /**
     * Queued peer RTCP packet arrays that arrived before Completing, replayed after RTP in
     * concludeProcessing.
     */
    private ArrayList _peerRTCPPacketsArgsQueue = new ArrayList();
    /**
     * Queued peer close notifications that arrived before Completing; they are replayed after all
     * queued media so that earlier data reaches handlers before the disconnect.
     */
    private ArrayList _peerCloseArgsQueue = new ArrayList();
    /**
     * Number of stream close callbacks still outstanding for the current disconnect; decremented
     * under _disconnectLock.
     */
    private int _disconnectsRemaining = 0;
    private Object _disconnectLock = new Object();
    /**
     * Streams passed to the constructor. When offering, they become the session's streams as they
     * are; when answering, they serve only as templates that processOfferedMediaStreams matches
     * against the peer's streams.
     */
    private ICEMediaStream[] _desiredMediaStreams;
    /**
     * Never null after construction; the constructor substitutes an empty array, so length checks
     * in gatherCandidates work without a null test.
     */
    private TransportAddress[] _serverAddresses;
    /**
     * TURN credential arrays default to a single empty string each, and they are passed unchanged
     * to every stream's discovery.
     */
    private String[] _turnUsernames;
    private String[] _turnRealms;
    private String[] _turnPasswords;
    /**
     * One certificate shared by every DTLS stream; it is created on first need and regenerated in
     * place when it is expiring and auto-regeneration is set.
     */
    private Certificate _dtlsCertificate;
    /**
     * When true, candidates are gathered during create and embedded in the SDP after a timeout
     * instead of being raised one by one through OnCandidate.
     */
    private boolean _earlyCandidates;
    private int _earlyCandidatesTimeout;
    /**
     * Moves from Inactive to Running (doICE), then to Completing (concludeProcessing), then to
     * Completed (finalProcessing); it becomes Failed when a check, DTLS or SCTP stage fails, and
     * disconnect sets it back to Inactive.
     */
    private ICEAgentState _state;
    /**
     * Built in the constructor; doICE starts it, and disconnect and finalProcessing stop it.
     */
    private ICECheckThread _checkThread;

    //region Events

    private SingleAction _onInit;

    /**
     * Fires when preprocessing is complete, and the peer offer can be created.
     *
     */
    public void addOnInit(final SingleAction value) {
        // Delegate.combine chains handlers, so several subscribers can be attached; raiseInit
        // reads the combined delegate once into a local before invoking it.
        _onInit = (SingleAction)Delegate.combine(_onInit, value);
    }

    /**
     * Fires when preprocessing is complete, and the peer offer can be created.
     *
     */
    public void removeOnInit(final SingleAction value) {
        _onInit = (SingleAction)Delegate.remove(_onInit, value);
    }

    /**
     * Raised only when early candidates are off; in early mode, candidates go into the SDP
     * instead.
     */
    private SingleAction _onCandidate;

    /**
     * Fires when an ICE agent discovers a local host, server-reflexive, or relayed candidate.
     *
     */
    public void addOnCandidate(final SingleAction value) {
        _onCandidate = (SingleAction)Delegate.combine(_onCandidate, value);
    }

    /**
     * Fires when an ICE agent discovers a local host, server-reflexive, or relayed candidate.
     *
     */
    public void removeOnCandidate(final SingleAction value) {
        _onCandidate = (SingleAction)Delegate.remove(_onCandidate, value);
    }

    /**
     * Raised from concludeProcessing once all stages succeed, before queued peer traffic is
     * replayed.
     */
    private SingleAction _onUp;

    /**
     * Fires when postprocessing is complete.
     *
     */
    public void addOnUp(final SingleAction value) {
        _onUp = (SingleAction)Delegate.combine(_onUp, value);
    }

    /**
     * Fires when postprocessing is complete.
     *
     */
    public void removeOnUp(final SingleAction value) {
        _onUp = (SingleAction)Delegate.remove(_onUp, value);
    }

    /**
     * Raised by raiseDown for stage failures, ICE errors, completed disconnects, dead streams and
     * relay failures; the arguments carry flags that tell the last two apart.
     */
    private SingleAction _onDown;

    /**
     * Fires when one of the underlying component ports dies.
     *
     */
    public void addOnDown(final SingleAction value) {
        _onDown = (SingleAction)Delegate.combine(_onDown, value);
    }

    /**
     * Fires when one of the underlying component ports dies.
     *
     */
    public void removeOnDown(final SingleAction value) {
        _onDown = (SingleAction)Delegate.remove(_onDown, value);
    }

    /**
     * Raised only once the agent is Completing or Completed, either directly or when the SCTP
     * queue is replayed.
     */
    private SingleAction _onReceiveSCTP;

    /**
     * Fires when an ICE agent receives an SCTP message.
     *
     */
    public void addOnReceiveSCTP(final SingleAction value) {
        _onReceiveSCTP = (SingleAction)Delegate.combine(_onReceiveSCTP, value);
    }

    /**
     * Fires when an ICE agent receives an SCTP message.
     *
     */
    public void removeOnReceiveSCTP(final SingleAction value) {
        _onReceiveSCTP = (SingleAction)Delegate.remove(_onReceiveSCTP, value);
    }

    /**
     * Raised only once the agent is Completing or Completed; packets received earlier are
     * delivered in arrival order during replay.
     */
    private SingleAction _onReceiveRTP;

    /**
     * Fires when an ICE agent receives an RTP packet.
     *
     */
    public void addOnReceiveRTP(final SingleAction value) {
        _onReceiveRTP = (SingleAction)Delegate.combine(_onReceiveRTP, value);
    }

    /**
     * Fires when an ICE agent receives an RTP packet.
     *
     */
    public void removeOnReceiveRTP(final SingleAction value) {
        _onReceiveRTP = (SingleAction)Delegate.remove(_onReceiveRTP, value);
    }

    /**
     * Raised only once the agent is Completing or Completed; a null packet array is dropped rather
     * than raised.
     */
    private SingleAction _onReceiveRTCP;

    /**
     * Fires when an ICE agent receives one or more RTCP packets.
     *
     */
    public void addOnReceiveRTCP(final SingleAction value) {
        _onReceiveRTCP = (SingleAction)Delegate.combine(_onReceiveRTCP, value);
    }

    /**
     * Fires when an ICE agent receives one or more RTCP packets.
     *
     */
    public void removeOnReceiveRTCP(final SingleAction value) {
        _onReceiveRTCP = (SingleAction)Delegate.remove(_onReceiveRTCP, value);
    }

    //endregion Events

    /**
     * Processes a peer accept.
     *
     */
    public void accept(final ICEAcceptArgs args) {
        try {
            // The test and the assignment share the lock, so two concurrent accepts cannot both
            // pass; the loser throws and rethrow propagates the exception to its caller.
            synchronized (_stateLock) {
                if (_acceptArgs != null) {
                    throw new Exception("Accept has already been invoked.");
                }
                _acceptArgs = args;
            }

            // The parse failure path lies outside the inner try, so a malformed SDP is thrown to
            // the caller and no accept failure or complete callback is raised.
            _acceptMessage = SDPMessage.parse(args.getOfferAnswer().getSdpMessage());

            try {
                // With create already done, this SDP is the answer to this agent's offer, so local
                // streams are trimmed to what the peer accepted. Otherwise it is an offer, and
                // OnInit lets the application configure the agent before it calls create.
                if (_createArgs != null) {
                    processAnsweredMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses()));

                    // Add early remote candidates.
                    addEarlyRemoteCandidates(_acceptMessage);
                } else {
                    raiseInit();
                }
            } catch (Exception ex) {
                // On failure, the failure callback is followed by the complete callback, and ICE
                // is not started.
                raiseAcceptFailure(ex);
                raiseAcceptComplete();
                return;
            }

            // Success is raised before ICE starts, so handlers see the negotiated streams before
            // any candidate or check activity from doICE.
            raiseAcceptSuccess();
            raiseAcceptComplete();

            // When accept comes first, ICE starts later from finishCreate; only the second of the
            // two calls may run doICE.
            if (_createArgs != null) {
                doICE();
            }

        } catch (Throwable thrown) {
            // Checked exceptions, including the duplicate-accept exception, leave this method
            // unchecked through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Adds the candidates embedded in the peer's SDP. Description i maps to __mediaStreams
     * position i, so this must run only after __mediaStreams holds a stream for every description.
     */
    private void addEarlyRemoteCandidates(SDPMessage message)
    {
        for (int i = 0; i < ArrayExtensions.getLength(message.getMediaDescriptions()); i++)
        {
            SDPAttribute[] attributes = message.getMediaDescriptions()[i].getMediaAttributes();
            for (SDPAttribute a : attributes) {
                if (a instanceof SDPCandidateAttribute) {
                    performAddRemoteCandidate(i, (SDPCandidateAttribute)a);
                }
            }
        }
    }

    /**
     * Adds a remote candidate to the underlying ICE/UDP agent.
     *
     */
    public boolean addRemoteCandidate(final Candidate value) {
        // Rejects candidates that have no media index or whose index is past the stream count; for
        // example, with 2 streams, index 2 returns false.
        if (!(value.getSdpMediaIndex().getHasValue() && value.getSdpMediaIndex().getValue() < ArrayListExtensions.getCount(__mediaStreams))) {
            return false;
        }

        // Parse candidate and add.
        SDPAttribute sdpCA = SDPAttribute.parse(value.getSdpCandidateAttribute());
        // The parsed attribute is cast to a candidate attribute, so the string must be a candidate
        // line; the protocol and component checks happen inside performAddRemoteCandidate.
        return performAddRemoteCandidate(value.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)sdpCA);
    }

    /**
     * Re-run after every connectivity check, after a nomination, and after each DTLS or SCTP
     * completion. The first three loops return without changing anything while any stage is still
     * running; only when none is running does the locked block decide between failure and success.
     */
    void concludeProcessing() {
        // First gate: a component whose check list is still Running and has no nominated valid
        // pair means checks are still going, so it returns and waits for the next call.
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;

            for (ICEComponent component : mediaStream.getComponents()) {
                ICECheckListState checkListState = component.getCheckList().getState();
                if ((checkListState == null ? checkListState == ICECheckListState.Running : checkListState.equals((java.lang.Object)ICECheckListState.Running))) {
                    if (!component.getValidList().getHasNominated()) {
                        return;
                    }
                }
            }
        }

        // Second gate, applied only to DTLS streams: a handshake still marked Running on any
        // component defers the conclusion.
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;

            if (mediaStream.getUseDtls()) {
                for (ICEComponent component : mediaStream.getComponents()) {
                    ICEDtlsHandshakeState dtlsHandshakeState = component.getDtlsState();
                    if ((dtlsHandshakeState == null ? dtlsHandshakeState == ICEDtlsHandshakeState.Running : dtlsHandshakeState.equals((java.lang.Object)ICEDtlsHandshakeState.Running))) {
                        return;
                    }
                }
            }
        }

        // Third gate, applied only to SCTP streams: an SCTP initialization still Running on any
        // component defers the conclusion.
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;

            StreamProtocol sProto = mediaStream.getProtocol();
            if ((sProto == null ? sProto == StreamProtocol.Sctp : sProto.equals((java.lang.Object)StreamProtocol.Sctp))) {
                for (ICEComponent component : mediaStream.getComponents()) {
                    ICESctpInitializationState sctpState = component.getSctpState();
                    if ((sctpState == null ? sctpState == ICESctpInitializationState.Running : sctpState.equals((java.lang.Object)ICESctpInitializationState.Running))) {
                        return;
                    }
                }
            }
        }

        // Failed is assigned but never cleared here, so once any check list has failed, this and
        // later calls take the failure branch.
        synchronized (_stateLock) {
            for (Object x : __mediaStreams) {
                ICEMediaStream mediaStream = (ICEMediaStream)x;

                for (ICEComponent component : mediaStream.getComponents()) {
                    ICECheckListState checkListState = component.getCheckList().getState();
                    if ((checkListState == null ? checkListState == ICECheckListState.Failed : checkListState.equals((java.lang.Object)ICECheckListState.Failed))) {
                        _state = ICEAgentState.Failed;
                    }
                }
            }

            // DTLS failures are examined only when no check list failed, and SCTP failures only
            // when DTLS also passed, so the reason given to OnDown names the earliest failing
            // stage in the order checks, DTLS, SCTP.
            if ((_state == null ? _state != ICEAgentState.Failed : !_state.equals((java.lang.Object)ICEAgentState.Failed))) {
                for (Object x : __mediaStreams) {
                    ICEMediaStream mediaStream = (ICEMediaStream)x;

                    if (mediaStream.getUseDtls()) {
                        for (ICEComponent component : mediaStream.getComponents()) {
                            ICEDtlsHandshakeState dtlsHandshakeState = component.getDtlsState();
                            if ((dtlsHandshakeState == null ? dtlsHandshakeState == ICEDtlsHandshakeState.Failed : dtlsHandshakeState.equals((java.lang.Object)ICEDtlsHandshakeState.Failed))) {
                                _state = ICEAgentState.Failed;
                            }
                        }
                    }
                }

                if ((_state == null ? _state != ICEAgentState.Failed : !_state.equals((java.lang.Object)ICEAgentState.Failed))) {
                    for (Object x : __mediaStreams) {
                        ICEMediaStream mediaStream = (ICEMediaStream)x;

                        StreamProtocol sProto = mediaStream.getProtocol();
                        if ((sProto == null ? sProto == StreamProtocol.Sctp : sProto.equals((java.lang.Object)StreamProtocol.Sctp))) {
                            for (ICEComponent component : mediaStream.getComponents()) {
                                ICESctpInitializationState sctpState = component.getSctpState();
                                if ((sctpState == null ? sctpState == ICESctpInitializationState.Failed : sctpState.equals((java.lang.Object)ICESctpInitializationState.Failed))) {
                                    _state = ICEAgentState.Failed;
                                }
                            }
                        }
                    }

                    if ((_state == null ? _state != ICEAgentState.Failed : !_state.equals((java.lang.Object)ICEAgentState.Failed))) {
                        // Skipping when already Completing or Completed lets repeated calls from
                        // the check thread, DTLS and SCTP callbacks after success do nothing.
                        if (!((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing)) || (_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed)))) {
                            Log.debug("Concluding ICE processing...");
                            try {
                                // Completing is set while _stateLock is held, and the raisePeer
                                // methods wait on that lock. Traffic from other threads therefore
                                // blocks until the replay below finishes, and then goes straight
                                // to handlers, so arrival order is kept.
                                _state = ICEAgentState.Completing;

                                // Raise up event.
                                raiseUp();

                                // Process queued peer RTP packets.
                                for (Object x : _peerRTPPacketArgsQueue) {
                                    ICEPeerRTPPacketArgs e = (ICEPeerRTPPacketArgs)x;
                                    processPeerRTPPacket(e.getPacket(), e.getLocalCandidate(), e.getRemoteAddress(), e.getMediaFormat(), e.getMediaStream());
                                }
                                // Each queue is cleared after its replay; new items cannot be
                                // added meanwhile, because the state is already Completing and the
                                // lock is held.
                                _peerRTPPacketArgsQueue.clear();

                                // Process queued peer RTCP packets.
                                for (Object x : _peerRTCPPacketsArgsQueue) {
                                    ICEPeerRTCPPacketsArgs e = (ICEPeerRTCPPacketsArgs)x;
                                    processPeerRTCPPackets(e.getPackets(), e.getLocalCandidate(), e.getRemoteAddress(), e.getMediaStream());
                                }
                                _peerRTCPPacketsArgsQueue.clear();

                                // Process queued peer SCTP messages.
                                for (Object x : _peerSCTPMessageArgsQueue) {
                                    ICEPeerSCTPMessageArgs e = (ICEPeerSCTPMessageArgs)x;
                                    processPeerSCTPMessage(e.getMessage(), e.getChannelIndex(), e.getMediaStream());
                                }
                                _peerSCTPMessageArgsQueue.clear();

                                // Process queued peer close events.
                                for (Object x : _peerCloseArgsQueue) {
                                    ICEPeerCloseArgs e = (ICEPeerCloseArgs)x;
                                    // A replayed close calls disconnect, which reacquires
                                    // _stateLock; this works because Java monitors are reentrant
                                    // on the same thread.
                                    processPeerCloseArgs(e.getReason());
                                }
                                _peerCloseArgsQueue.clear();

                                // Delay the final processing by 500ms.
                                Log.debug("Setting timeout for final processing...");
                                // The timer callback runs later, on another thread;
                                // finalProcessing rechecks the state because a disconnect may have
                                // run in the meantime.
                                TimeoutTimer t = new TimeoutTimer(
                                    new SingleAction() {
                                        public void invoke(final Object arg) {
                                          try {
                                            finalProcessing(arg);
                                          } catch (Exception ignored) {}
                                        }
                                  }, null
                                );
                                t.start(500);
                            } catch (Exception ex) {
                                // If setup throws, the error is only logged; the state stays
                                // Completing, so sends are allowed but the final locking step
                                // never runs.
                                Log.fatal("Could not conclude ICE processing.", ex);
                            }
                        }
                    } else {
                        raiseDown("One or more media streams failed to complete SCTP initialization.", false, false);
                    }
                } else {
                    raiseDown("One or more media streams failed to complete DTLS handshake.", false, false);
                }
            } else {
                raiseDown("One or more media streams failed to initialize.", false, false);
            }
        }
    }

    /**
     * Processes a peer create.
     *
     */
    public void create(final ICECreateArgs args) {
        try {
            // Same check-then-set guard as accept: a second create throws under the lock before
            // any state changes.
            synchronized (_stateLock) {
                if (_createArgs != null) {
                    throw new Exception("Create has already been invoked.");
                }
                _createArgs = args;
            }

            SDPMessage message = null;
            try {
                // When accept came first, the peer's offered streams are matched against the
                // desired ones and the negotiated copies become the session's streams. Otherwise
                // this agent is offering, so OnInit fires and the desired streams are used
                // unchanged.
                if (_acceptArgs != null) {
                    ArrayListExtensions.addRange(__mediaStreams, processOfferedMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses())));

                    // Add early remote candidates.
                    addEarlyRemoteCandidates(_acceptMessage);
                } else {
                    raiseInit();
                    ArrayListExtensions.addRange(__mediaStreams, _desiredMediaStreams);
                }

                // Builds the local SDP with one media description per stream, in __mediaStreams
                // order, which keeps indexes aligned with the peer's SDP.
                message = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");

                for (Object x : __mediaStreams) {
                    ICEMediaStream mediaStream = (ICEMediaStream)x;

                    message.addMediaDescription(mediaStream.toSDPMediaDescription());
                }
            } catch (Exception ex) {
                // Failure raises the failure and complete callbacks and stops; no candidates are
                // gathered and ICE does not start.
                raiseCreateFailure(ex);
                raiseCreateComplete();
                return;
            }

            // In early mode the SDP is held until the timeout, so candidates can be written into
            // it; otherwise finishCreate publishes it at once and candidates follow later through
            // OnCandidate.
            if (_earlyCandidates) {
                gatherCandidatesEarly(new DoubleAction() {
                    public void invoke(final Object arg1, final Object arg2) {
                      try {
                        gatheredCandidatesEarly((ICECandidate[])arg1, (SDPMessage)arg2);
                      } catch (Exception ignored) {}
                    }
                }, message);
            } else {
                finishCreate(message);
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Disconnects the underlying ICE/UDP agent, attempting to gracefully disconnect from the peer.
     *
     */
    public void disconnect(final ICEDisconnectArgs args) {
        try {
            // The whole disconnect runs under _stateLock; the argument check, the state check,
            // stopping checks and starting the closes all happen as one step against concluding
            // and sending.
            synchronized (_stateLock) {
                // Only one disconnect may run at a time; the args are recorded before the inactive
                // check, so that check's failure still completes with these args.
                if (_disconnectArgs != null) {
                    throw new Exception("Disconnect operation is currently running.");
                }
                _disconnectArgs = args;

                // Disconnecting an inactive agent throws; the catch below raises OnDown and
                // completes the disconnect with that exception.
                if ((_state == null ? _state == ICEAgentState.Inactive : _state.equals((java.lang.Object)ICEAgentState.Inactive))) {
                    throw new Exception("Agent is inactive.");
                }

                // Stop ICE checks.
                _checkThread.stop();

                // Disconnect media streams.
                _disconnectsRemaining = ArrayListExtensions.getCount(__mediaStreams);
                // The counter is set to the stream count before any close starts, so callbacks
                // that fire immediately still count down from the full total.
                for (Object x : __mediaStreams) {
                    ICEMediaStream mediaStream = (ICEMediaStream)x;

                    // The reason travels as the callback state, so disconnectComplete receives it
                    // as its argument and passes it to OnDown.
                    mediaStream.close(args.getReason(),
                        new CallbackState(
                            new SingleAction() {
                                public void invoke(final Object arg) {
                                  try {
                                    disconnectComplete(arg);
                                  } catch (Exception ignored) {}
                                }
                          }, args.getReason()
                        )
                    );
                }

                // The agent becomes Inactive right away, before the closes finish; a pending
                // finalProcessing timer sees this and returns without locking pairs.
                _state = ICEAgentState.Inactive;
            }
        } catch (Exception ex) {
            // Raise down and complete the disconnect with the error.
            raiseDown(args.getReason(), false, false);
            // On error, the completion carries the exception; clearing _disconnectArgs lets a
            // later disconnect run.
            raiseDisconnectComplete(args, ex);
            _disconnectArgs = null;
        }
    }

    /**
     * Counts close callbacks down under _disconnectLock; only the call that reaches zero
     * continues. With 3 streams, the calls leave 2, 1 and 0, and only the third raises OnDown and
     * the disconnect completion.
     */
    final void disconnectComplete(final Object reason) {
        synchronized (_disconnectLock) {
            _disconnectsRemaining--;
            if (_disconnectsRemaining > 0) {
                return;
            }
        }

        raiseDown((String)reason, false, false);
        raiseDisconnectComplete(_disconnectArgs, null);
        _disconnectArgs = null;
    }

    private void doICE() {
        // Only an Inactive agent may start, so the state moves to Running under the lock before
        // any work begins.
        synchronized (_stateLock) {
            if ((_state == null ? _state != ICEAgentState.Inactive : !_state.equals((java.lang.Object)ICEAgentState.Inactive))) {
                return;
            }
            _state = ICEAgentState.Running;
        }

        // If no early candidates, gather candidates now.
        if (!_earlyCandidates) {
            // In early mode, gathering already started during create; gathering again here would
            // duplicate candidates.
            gatherCandidates();
        }

        // Perform ICE checks.
        try {
            String peerUsername;
            String peerPassword;
            // Only session-level ufrag and password attributes are read, and each is applied to
            // every stream.
            for (SDPAttribute a : _acceptMessage.getSessionAttributes()) {
                if (a instanceof SDPIceUfragAttribute) {
                    peerUsername = ((SDPIceUfragAttribute)a).getUfrag();
                    for (Object x : __mediaStreams) {
                        ICEMediaStream mediaStream = (ICEMediaStream)x;
                        mediaStream.setPeerUsername(peerUsername);
                    }
                } else if (a instanceof SDPIcePasswordAttribute) {
                    peerPassword = ((SDPIcePasswordAttribute)a).getPassword();
                    for (Object x : __mediaStreams) {
                        ICEMediaStream mediaStream = (ICEMediaStream)x;
                        mediaStream.setPeerPassword(peerPassword);
                    }
                }
            }

            ArrayList peerMediaStreams = new ArrayList();
            int streamIndex = 0;
            // Peer streams are rebuilt from the SDP with an explicit running index, so peer stream
            // i corresponds to description i.
            for (SDPMediaDescription desc : _acceptMessage.getMediaDescriptions()) {
                peerMediaStreams.add(ICEMediaStream.fromSDPMediaDescription(desc, _acceptMessage, getServerAddresses(), streamIndex));
                streamIndex++;
            }

            // Streams are paired by position, so a count mismatch cannot be resolved and ICE is
            // abandoned through the catch below.
            if (ArrayListExtensions.getCount(__mediaStreams) != ArrayListExtensions.getCount(peerMediaStreams)) {
                throw new Exception("Remote answer had an incompatible number of stream descriptions.");
            }

            // Process media streams.
            for (int i = 0; i < ArrayListExtensions.getCount(__mediaStreams); i++) {
                ICEMediaStream stream = (ICEMediaStream)ArrayListExtensions.getItem(__mediaStreams).get(i);

                // Each local stream is initialized with the peer stream at the same position.
                stream.initialize((ICEMediaStream)ArrayListExtensions.getItem(peerMediaStreams).get(i));
            }

            for (Object x : __mediaStreams) {
                ICEMediaStream mediaStream = (ICEMediaStream)x;

                for (ICEComponent component : mediaStream.getComponents()) {
                    // Check lists are marked Running before the thread starts, because
                    // getWaitingCandidatePair only returns pairs from Running lists.
                    component.getCheckList().setState(ICECheckListState.Running);
                }
            }

            // Start check thread.
            _checkThread.start();

            // The flag is set and the queue is flushed under _peerReadyLock. raiseLocalCandidate
            // rechecks the flag under that lock, so every candidate is either flushed here or
            // processed directly, never stranded in the queue.
            synchronized (_peerReadyLock) {
                _peerReady = true;

                for (Object x : _candidateArgsQueue) {
                    ICELocalCandidateArgs args = (ICELocalCandidateArgs)x;

                    processCandidate(args.getCandidate());
                }
                _candidateArgsQueue.clear();
            }
        } catch (Exception ex) {
            // Any error raises OnDown with the exception message appended; the state is left at
            // Running.
            raiseDown(StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false, false);
        }
    }

    /**
     * Runs from the 500 ms timer after concludeProcessing. It completes every check list, locks
     * the active pair, starts keep-alives, and releases unused relay allocations, all under
     * _stateLock so that no disconnect can interleave.
     */
    final void finalProcessing(final Object arg) {
        synchronized (_stateLock) {
            // A disconnect that ran before the timer fired leaves the agent inactive.
            if ((_state == null ? _state == ICEAgentState.Inactive : _state.equals((java.lang.Object)ICEAgentState.Inactive))) {
                return;
            }

            // Completed is set before the check thread stops, so a check finishing concurrently
            // sees a state that concludeProcessing skips.
            Log.debug("Stopping threads...");

            // Update state.
            _state = ICEAgentState.Completed;

            // Stop check thread.
            _checkThread.stop();

            // Lock active candidate pairs.
            Log.debug("Locking active candidate pairs...");
            // Each component's chosen pair is locked before keep-alives start on it; later loops
            // rely on getActiveCandidatePair to identify the pair in use.
            for (Object x : __mediaStreams) {
                ICEMediaStream mediaStream = (ICEMediaStream)x;

                for (ICEComponent component : mediaStream.getComponents()) {
                    component.getCheckList().setState(ICECheckListState.Completed);
                    component.lockActiveCandidatePair();
                    component.getActiveCandidatePair().startKeepAlive();
                }
            }

            // Deallocate inactive relayed candidates.
            for (Object x : __mediaStreams) {
                // Every relayed candidate except the local candidate of the component's active
                // pair is deallocated, which frees TURN allocations the session does not use.
                ICEMediaStream mediaStream = (ICEMediaStream)x;

                for (ICEComponent component : mediaStream.getComponents()) {
                    for (ICEUdpRelayedCandidate lc : component.getRelayedCandidates()) {
                        if ((lc == null ? lc != component.getActiveCandidatePair().getLocalCandidate() : !lc.equals((java.lang.Object)component.getActiveCandidatePair().getLocalCandidate()))) {
                            lc.deallocate(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes the local SDP text through the create success callback, then the complete
     * callback, and starts ICE only if accept has already supplied the peer's SDP.
     */
    private void finishCreate(final SDPMessage message) {
        SDPMessage theMessage = message;

        // Raise create success.
        OfferAnswer theOfferAnswer = new OfferAnswer();
        theOfferAnswer.setSdpMessage(theMessage.toString());
        raiseCreateSuccess(theOfferAnswer);

        // Raise create complete.
        raiseCreateComplete();

        // Proceed if create and accept args exist.
        if (_acceptArgs != null) {
            doICE();
        }
    }

    private void gatherCandidates() {
        try {
            ICELocalAddress[] localAddresses = null;
            // Without virtual adapters, the address family follows the first server address (IPv4
            // when there are no servers), so an IPv6 server makes only IPv6 local addresses
            // eligible.
            if (getVirtualAdapters() == null) {
                AddressType addressType = (ArrayExtensions.getLength(getServerAddresses()) == 0) ? AddressType.IPv4 : LocalNetwork.getAddressType(getServerAddresses()[0].getIPAddress());

                localAddresses = LocalNetwork.getLocalAddresses(addressType);
                for (ICELocalAddress localAddress: localAddresses) {
                    for (TransportAddress serverAddress : getServerAddresses()) {
                        String localAddressIPAddress = localAddress.getIPAddress();

                        // Logs an error for each local and server address that are distinct but on
                        // the same local network; discovery still goes ahead.
                        if (localAddress.isLocalAddress(serverAddress.getIPAddress()) && (localAddressIPAddress == null ? localAddressIPAddress != serverAddress.getIPAddress() : !localAddressIPAddress.equals((java.lang.Object)serverAddress.getIPAddress()))) {
                            Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN (and TURN) servers should reside on public networks separate from peer networks.", new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() });
                        }
                    }
                }
            } else {
                // With virtual adapters, each adapter's IP is wrapped with the fixed mask and
                // numeric value shown, in place of real interface discovery.
                localAddresses = new ICELocalAddress[ArrayExtensions.getLength(getVirtualAdapters())];
                for (int i = 0; i < ArrayExtensions.getLength(getVirtualAdapters()); i++) {
                    localAddresses[i] = new ICELocalAddress(getVirtualAdapters()[i].getIPAddress(), "255.255.255.0", (long)1000000000);
                }
            }

            if (Log.getIsDebugEnabled()) {
                for (ICELocalAddress localAddress: localAddresses) {
                    Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
                }
            }

            // Run discovery for all available local addresses.
            for (Object x : __mediaStreams) {
                ICEMediaStream mediaStream = (ICEMediaStream)x;

                // Disabled streams, such as offered streams this agent could not support, skip
                // discovery, so they produce no candidates.
                if (!mediaStream.getDisabled()) {
                    mediaStream.discoverCandidates(localAddresses, this._turnUsernames, this._turnRealms, this._turnPasswords);
                }
            }
        } catch (Exception ex) {
            // Discovery errors are only logged; no OnDown is raised, so the checks later run with
            // whatever candidates exist.
            Log.error("Could not discover candidates.", ex);
        }
    }

    /**
     * Starts the timeout before gathering begins, and passes the SDP message as the timer's state,
     * so the timeout receives the message to fill in.
     */
    private void gatherCandidatesEarly(DoubleAction callback, SDPMessage message) {
        _gatherCandidatesEarlyCallback = callback;
        _earlyCandidatesTimer = new TimeoutTimer(
            new SingleAction() {
                public void invoke(final Object arg) {
                  try {
                    gatherCandidatesEarlyTimeout(arg);
                  } catch (Exception ignored) {}
                }
          }, message
        );
        _earlyCandidatesTimer.start(_earlyCandidatesTimeout);

        gatherCandidates();
    }

    /**
     * Takes a snapshot of the candidates collected so far under the results lock; only these reach
     * the SDP built in gatheredCandidatesEarly.
     */
    final void gatherCandidatesEarlyTimeout(final Object o) {
        SDPMessage message = (SDPMessage)o;

        ICECandidate[] ics;
        synchronized (_earlyCandidateResultsLock) {
            ics = (ICECandidate[])_earlyCandidateResults.toArray(new ICECandidate[0]);
        }

        _gatherCandidatesEarlyCallback.invoke(ics, message);
    }

    /**
     * Adds each early candidate to the media description at its stream index. Per description, it
     * then points the media port and connection address at the component 1 candidate and the rtcp
     * attribute at the component 2 candidate. Because the loop overwrites, the last candidate
     * attribute of each component in attribute order wins.
     */
    final void gatheredCandidatesEarly(final ICECandidate[] candidates, final SDPMessage message) {

        // Add ICE candidates to SDP message.
        for (ICECandidate candidate: candidates) {
            // The candidate's stream index selects the description, so indexes assigned during
            // discovery must match SDP media order.
            message.getMediaDescriptions()[candidate.getMediaStreamIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
        }

        //  Set ports, address, and RTCP attributes per component.
        for (SDPMediaDescription desc : message.getMediaDescriptions()) {
            SDPCandidateAttribute rtpCandidate = null;
            SDPCandidateAttribute rtcpCandidate = null;

            for (SDPAttribute attribute : desc.getMediaAttributes()) {
                if (attribute instanceof SDPCandidateAttribute) {
                    SDPCandidateAttribute candidate = (SDPCandidateAttribute)attribute;
                    if (candidate.getComponentId() == 1) {
                        rtpCandidate = candidate;
                    } else if (candidate.getComponentId() == 2) {
                        rtcpCandidate = candidate;
                    }
                }
            }

            // Fall back to the RTP candidate when there is no RTCP candidate.
            if (rtpCandidate != null && rtcpCandidate == null) {
                rtcpCandidate = rtpCandidate;
            }

            // Set RTP candidate port and address.
            if (rtpCandidate != null) {
                // A description without a media line or connection data keeps those parts
                // unchanged; only the parts present are updated.
                if (desc.getMedia() != null) {
                    desc.getMedia().setTransportPort(rtpCandidate.getPort());
                }
                if (desc.getConnectionData() != null) {
                    desc.getConnectionData().update(rtpCandidate.getConnectionAddress());
                }
            }

            // Set RTCP candidate port and address.
            if (rtcpCandidate != null) {
                for (SDPAttribute attribute : desc.getMediaAttributes()) {
                    if (attribute instanceof SDPRtcpAttribute) {
                        SDPRtcpAttribute rtcpAttribute = (SDPRtcpAttribute)attribute;
                        rtcpAttribute.update(rtcpCandidate.getPort(), rtcpCandidate.getConnectionAddress());
                    }
                }
            }
        }

        finishCreate(message);
    }

    private String __generatedCname;

    public String getGeneratedCname() {
        return __generatedCname;
    }

    private String __generatedPassword;

    public String getGeneratedPassword() {
        return __generatedPassword;
    }

    private String __generatedUsername;

    public String getGeneratedUsername() {
        return __generatedUsername;
    }

    public ICEMediaStream[] getMediaStreams() {
        // Returns an array snapshot of the streams in SDP order; callers index into it by media
        // index.
        return (ICEMediaStream[])__mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Gets the role of this ICE/UDP agent.
     *
     */
    private ICEAgentRole __role;

    /**
     * Gets the role of this ICE/UDP agent.
     *
     */
    public ICEAgentRole getRole() {
        return __role;
    }
    public TransportAddress[] getServerAddresses() {
        return _serverAddresses;
    }
    private boolean __suppressPrivateCandidates;

    public boolean getSuppressPrivateCandidates() {
        return __suppressPrivateCandidates;
    }

    private boolean __suppressPublicCandidates;

    public boolean getSuppressPublicCandidates() {
        return __suppressPublicCandidates;
    }

    private boolean __suppressRelayCandidates;

    public boolean getSuppressRelayCandidates() {
        return __suppressRelayCandidates;
    }

    /**
     * Random 64-bit value set once in the constructor and copied into every stream through
     * updateMediaStreamProps.
     */
    private long __tieBreaker;

    public long getTieBreaker() {
        return __tieBreaker;
    }
    private VirtualAdapter[] __virtualAdapters;

    public VirtualAdapter[] getVirtualAdapters() {
        return __virtualAdapters;
    }

    /**
     * Returns a candidate pair in the "Waiting" state.
     *
     */
    ICECandidatePair getWaitingCandidatePair() {
        // Work supplier for the check thread: returns the first Waiting pair of the first Running
        // check list, scanning streams and then components in order, or null when nothing is
        // waiting.
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;

            for (ICEComponent component : mediaStream.getComponents()) {
                ICECheckListState checkListState = component.getCheckList().getState();
                if ((checkListState == null ? checkListState == ICECheckListState.Running : checkListState.equals((java.lang.Object)ICECheckListState.Running))) {
                    for (Object y : component.getCheckList().getCandidatePairs()) {
                        ICECandidatePair pair = (ICECandidatePair)y;
                        ICECandidatePairState pairState = pair.getState();
                        if ((pairState == null ? pairState == ICECandidatePairState.Waiting : pairState.equals((java.lang.Object)ICECandidatePairState.Waiting))) {
                            return pair;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans components in order and returns the remote IP of the first active pair whose local or
     * remote side is server reflexive or relayed (UDP or TCP relay); returns null when every
     * active pair is host or peer reflexive.
     */
    private String getWideRemoteIPAddress() {
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;

            for (ICEComponent component : mediaStream.getComponents()) {
                ICECandidatePair activePair = component.getActiveCandidatePair();
                ICECandidate localCandidate = activePair.getLocalCandidate();
                ICECandidate remoteCandidate = activePair.getRemoteCandidate();

                if ((localCandidate instanceof ICEUdpServerReflexiveCandidate) || (localCandidate instanceof ICEUdpRelayedCandidate) || (localCandidate instanceof ICETcpRelayedCandidate) || (remoteCandidate instanceof ICEUdpServerReflexiveCandidate) || (remoteCandidate instanceof ICEUdpRelayedCandidate) || (remoteCandidate instanceof ICETcpRelayedCandidate)) {
                    return remoteCandidate.getIPAddress();
                }
            }
        }
        return null;
    }

    /**
     * Creates and initializes a new instance of the ICEAgent class.
     *
     */
    public ICEAgent(final ICEAgentRole role, final TransportAddress[] serverAddresses, final ICEMediaStream[] mediaStreams, final String[] turnUsernames, final String[] turnRealms, final String[] turnPasswords, final Certificate certificate, final boolean earlyCandidates, final int earlyCandidatesTimeout, final VirtualAdapter[] virtualAdapters, final boolean suppressPrivateCandidates, final boolean suppressPublicCandidates, final boolean suppressRelayCandidates) {

        // Set available props.
        setRole(role);
        setServerAddresses((serverAddresses == null) ? new TransportAddress[0] : serverAddresses);
        _desiredMediaStreams = mediaStreams;
        // A null TURN array becomes a one-element array holding an empty string, so indexing the
        // first entry during discovery does not fail.
        _turnUsernames = (turnUsernames == null) ? new String[] {
            StringExtensions.empty
        } : turnUsernames;
        _turnRealms = (turnRealms == null) ? new String[] {
            StringExtensions.empty
        } : turnRealms;
        _turnPasswords = (turnPasswords == null) ? new String[] {
            StringExtensions.empty
        } : turnPasswords;
        _dtlsCertificate = certificate;
        _earlyCandidates = earlyCandidates;
        _earlyCandidatesTimeout = earlyCandidatesTimeout;
        setVirtualAdapters(virtualAdapters);
        setSuppressPrivateCandidates(suppressPrivateCandidates);
        setSuppressPublicCandidates(suppressPublicCandidates);
        setSuppressRelayCandidates(suppressRelayCandidates);

        // Set computed props.
        setGeneratedCname(SDPIceUfragAttribute.generateUfrag());
        setGeneratedUsername(SDPIceUfragAttribute.generateUfrag());
        setGeneratedPassword(SDPIcePasswordAttribute.generatePassword(getGeneratedUsername()));
        // Eight random bytes from the locked randomizer are read in network byte order into one
        // long, so the value can take any 64-bit value, including negative ones.
        byte[] tb = new byte[8]; // 64 bits
        LockedRandomizer.nextBytes(tb);
        setTieBreaker(BitAssistant.toLongNetwork(tb, 0));

        // Update and set callbacks for media stream props.
        for (ICEMediaStream mediaStream : _desiredMediaStreams) {
            // Every desired stream receives the agent's settings and callbacks, whether it later
            // serves as an offer or only as a template for answering.
            updateMediaStreamProps(mediaStream);
            setMediaStreamCallbacks(mediaStream);

            // Set peer DTLS.
            if (mediaStream.getOfferDtls()) {
                // The certificate is created only when the first stream offers DTLS, then reused
                // by later streams; an expiring certificate with auto-regeneration on is
                // regenerated in place.
                if (_dtlsCertificate == null) {
                    _dtlsCertificate = Certificate.generateCertificate();
                } else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }

                mediaStream.setDtlsCertificate(_dtlsCertificate);
            }

            // Initialize encryption.
            mediaStream.initializeEncryption(mediaStream.getOfferDtls());
        }

        // Set state to inactive.
        _state = ICEAgentState.Inactive;

        // The check thread takes the waiting pairs of the running check lists and concludes
        // processing when a check nominates a pair.
        this._checkThread = new ICECheckThread(getRole(),
            new EmptyFunction<ICECandidatePair>() {
                // The check thread pulls its next pair through this supplier.
                public ICECandidatePair invoke() { return getWaitingCandidatePair(); }
            },
            new EmptyAction() {
                // Conclusion is re-evaluated after each check the thread runs.
                public void invoke() { concludeProcessing(); }
            }
        );
    }

    /**
     * Adds a remote candidate to the component named by the attribute's 1-based component id in
     * the stream at the given position. Non-UDP candidates and component ids above the stream's
     * component count return false without changes.
     */
    private boolean performAddRemoteCandidate(final int sdpMediaIndex, final SDPCandidateAttribute sdpCandidateAttribute) {
        ICEMediaStream stream = (ICEMediaStream)ArrayListExtensions.getItem(__mediaStreams).get(sdpMediaIndex);

        boolean added = false;
        String sdpCaProtocol = StringExtensions.toLower(sdpCandidateAttribute.getProtocol());
        // The protocol is lower-cased first, so "UDP" and "udp" are both accepted; TCP candidates
        // are logged and skipped.
        if ((sdpCaProtocol == null ? sdpCaProtocol != "udp" : !sdpCaProtocol.equals((java.lang.Object)"udp"))) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate \'{0}\' for {1} stream. Non-UDP candidates are not supported.", new String[] { sdpCandidateAttribute.toString(), stream.getSdpMediaType() });
            }
            return added;
        } else if (sdpCandidateAttribute.getComponentId() > ArrayExtensions.getLength(stream.getComponents())) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate \'{0}\' for {1} stream. Component with index {2} does not exist.", new String[] { sdpCandidateAttribute.toString(), stream.getSdpMediaType(), IntegerExtensions.toString(sdpCandidateAttribute.getComponentId()) });
            }
            return added;
        }

        // Get component and add the remote candidate.
        ICEComponent component = stream.getComponents()[sdpCandidateAttribute.getComponentId() - 1];
        ICECandidate candidate = ICECandidate.fromSDPCandidateAttribute(sdpCandidateAttribute, component);
        // The agent's role is passed so the component can compute pair priorities for this side.
        component.addRemoteCandidate(candidate, getRole());

        return true;
    }

    /**
     * Trims each local stream to what the peer's answer kept, by position. It copies the disabled
     * flag and the remote fingerprint, drops local encryption modes and media formats missing from
     * the answer, and picks the encryption direction when the local role is Default.
     */
    private void processAnsweredMediaStreams(final ICEMediaStream[] peerMediaStreams) {
        try {
            // The answer must have exactly one stream per offered stream, because streams are
            // matched by position.
            if (ArrayListExtensions.getCount(__mediaStreams) != ArrayExtensions.getLength(peerMediaStreams)) {
                throw new Exception("Answer contained an unexpected number of media streams.");
            }
            for (int i = 0; i < ArrayExtensions.getLength(peerMediaStreams); i++) {
                ICEMediaStream peerMediaStream = ((ICEMediaStream)(peerMediaStreams[i]));
                ICEMediaStream thisMediaStream = (ICEMediaStream)ArrayListExtensions.getItem(__mediaStreams).get(i);
                thisMediaStream.setDisabled(peerMediaStream.getDisabled());

                // Run negotiation rules, trimming the original media stream.
                thisMediaStream.setRemoteFingerprintAttribute(peerMediaStream.getFingerprintAttribute());

                for (EncryptionMode v : thisMediaStream.getEncryptionModes()) {
                    boolean exists = false;
                    for (EncryptionMode v2 : peerMediaStream.getEncryptionModes()) {
                        if ((v == null ? v == v2 : v.equals((java.lang.Object)v2))) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        thisMediaStream.removeEncryptionMode(v);
                    }
                }

                for (ICEMediaFormat v : thisMediaStream.getMediaFormats()) {
                    boolean exists = false;
                    for (ICEMediaFormat v2 : peerMediaStream.getMediaFormats()) {
                        // Formats match only when encoding name, clock rate, encoding parameters
                        // and payload type all agree; for example, the same codec under payload
                        // type 96 locally and 97 in the answer is removed.
                        if ((v.getEncodingName() == null ? v.getEncodingName() == v2.getEncodingName() : v.getEncodingName().equals((java.lang.Object)v2.getEncodingName())) && v.getClockRate() == v2.getClockRate() && (v.getEncodingParameters() == null ? v.getEncodingParameters() == v2.getEncodingParameters() : v.getEncodingParameters().equals((java.lang.Object)v2.getEncodingParameters())) && v.getRtpPayloadType() == v2.getRtpPayloadType()) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        thisMediaStream.removeMediaFormat(v);
                    }
                }

                // Only a Default local role is resolved: updateEncryption receives true unless the
                // peer declared itself Passive, in which case it receives false.
                if ((thisMediaStream.getEncryptionRole() == null ? thisMediaStream.getEncryptionRole() == EncryptionRole.Default : thisMediaStream.getEncryptionRole().equals((java.lang.Object)EncryptionRole.Default))) {
                    // Update encryption depending on whether the peer is passive.
                    if ((peerMediaStream.getEncryptionRole() == null ? peerMediaStream.getEncryptionRole() != EncryptionRole.Passive : !peerMediaStream.getEncryptionRole().equals((java.lang.Object)EncryptionRole.Passive))) {
                        thisMediaStream.updateEncryption(true);
                    } else {
                        thisMediaStream.updateEncryption(false);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void processCandidate(final ICECandidate candidate) {
        // In early mode, candidates are collected for the SDP instead of being raised; otherwise
        // each one is converted to the public Candidate type and raised through OnCandidate.
        if (_earlyCandidates) {
            synchronized (_earlyCandidateResultsLock) {
                _earlyCandidateResults.add(candidate);
            }
        } else {
            raiseCandidate(candidate.toCandidate());
        }
    }

    final void processDeadStream() {
        // Raise dead stream.
        raiseDeadStream();
    }

    final void processDTLSFinished() {
        // Each completed DTLS handshake re-runs the conclusion gates, because the last handshake
        // to finish may be what unblocks completion.
        concludeProcessing();
    }

    final void processLocalCandidate(final ICECandidate candidate) {
        raiseLocalCandidate(candidate);
    }

    /**
     * Builds the answer streams: for each offered stream, it takes the first desired stream with
     * the same media type and protocol whose negotiation succeeds, and clones it with the common
     * settings. If none succeeds, it adds a disabled Inactive stream that mirrors the offer, so
     * the answer always has one stream per offered stream, in the same order.
     */
    private ICEMediaStream[] processOfferedMediaStreams(final ICEMediaStream[] peerMediaStreams) {
        ArrayList supportedMediaStreams = new ArrayList();

        for (ICEMediaStream peerMediaStream: peerMediaStreams) {
            ICEMediaStream mediaStream = null;

            // Find a compatible stream.
            boolean enableDtls = false;
            for (ICEMediaStream thisMediaStream: _desiredMediaStreams) {
                String mediaType = thisMediaStream.getSdpMediaType();
                StreamProtocol protocol = thisMediaStream.getProtocol();

                if (((mediaType == null ? mediaType == peerMediaStream.getSdpMediaType() : mediaType.equals((java.lang.Object)peerMediaStream.getSdpMediaType()))) && (protocol == null ? protocol == peerMediaStream.getProtocol() : protocol.equals((java.lang.Object)peerMediaStream.getProtocol()))) {

                    // DTLS is enabled only when both sides offer it; RTP and RTCP multiplexing
                    // likewise needs both sides.
                    if (thisMediaStream.getOfferDtls() && peerMediaStream.getOfferDtls()) {
                        enableDtls = true;
                    } else {
                        enableDtls = false;
                    }

                    boolean useMux = thisMediaStream.getMultiplexRtpRtcp() && peerMediaStream.getMultiplexRtpRtcp();

                    // A desired stream is considered only when the peer offers at least one
                    // encryption mode or DTLS is enabled; an offer with neither falls through to
                    // the disabled mirror stream.
                    boolean needSRTP = (ArrayExtensions.getLength(peerMediaStream.getEncryptionModes()) > 0) || enableDtls;
                    if (needSRTP) {
                        ArrayList payloadsToUse = new ArrayList();
                        for (ICEMediaFormat v1 : peerMediaStream.getMediaFormats()) {
                            for (ICEMediaFormat v2 : thisMediaStream.getMediaFormats()) {
                                // Formats match on encoding name, clock rate and parameters,
                                // ignoring payload type; the peer's format object is kept, so the
                                // answer uses the peer's payload type numbers.
                                if ((v2.getEncodingName() == null ? v2.getEncodingName() == v1.getEncodingName() : v2.getEncodingName().equals((java.lang.Object)v1.getEncodingName())) && v2.getClockRate() == v1.getClockRate() && (v2.getEncodingParameters() == null ? v2.getEncodingParameters() == v1.getEncodingParameters() : v2.getEncodingParameters().equals((java.lang.Object)v1.getEncodingParameters()))) {
                                    payloadsToUse.add(v1);
                                    break;
                                }
                            }
                        }
                        ArrayList modesToUse = new ArrayList();
                        // Common modes are collected in the peer's order, so the first mode the
                        // peer listed that this side also supports is the one chosen for the
                        // clone.
                        for (EncryptionMode thisMode : peerMediaStream.getEncryptionModes()) {
                            for (EncryptionMode otherMode : thisMediaStream.getEncryptionModes()) {
                                if ((thisMode == null ? thisMode == otherMode : thisMode.equals((java.lang.Object)otherMode))) {
                                    modesToUse.add(thisMode);
                                    break;
                                }
                            }
                        }

                        // Potentially negotiate stream.
                        boolean streamSupported = true;

                        // For SCTP streams, the SCTP protocol strings must match and DTLS must be
                        // enabled; payload and mode checks do not apply.
                        if (thisMediaStream.getProtocol() == null ? thisMediaStream.getProtocol() == StreamProtocol.Sctp : thisMediaStream.getProtocol().equals((java.lang.Object)StreamProtocol.Sctp)) {
                            String thisProtocol = thisMediaStream.getSctpProtocol();
                            if ((thisProtocol == null ? thisProtocol != peerMediaStream.getSctpProtocol() : !thisProtocol.equals((java.lang.Object)peerMediaStream.getSctpProtocol()))) {
                                streamSupported = false;
                            }

                            // DTLS must be enabled for SCTP.
                            if (!(enableDtls)) {
                                streamSupported = false;
                            }
                        } else {
                            // No payloads in common.
                            if (payloadsToUse.size() == 0) {
                                streamSupported = false;
                            }
                            // No modes in common and DTLS not enabled.
                            if (!(enableDtls) && (modesToUse.size() == 0)) {
                                streamSupported = false;
                            }
                        }

                        if (streamSupported) {
                            // Potentially negotiate direction.
                            Direction direction = thisMediaStream.getDirection();
                            // Only a local SendReceive direction is narrowed: a ReceiveOnly peer
                            // makes it SendOnly and a SendOnly peer makes it ReceiveOnly; every
                            // other combination keeps the local direction.
                            if ((direction == null) ? false : direction.equals((java.lang.Object)Direction.SendReceive)) {
                                if ((peerMediaStream.getDirection() == null) ? false : peerMediaStream.getDirection().equals((java.lang.Object)Direction.ReceiveOnly)) {
                                    direction = Direction.SendOnly;
                                } else if ((peerMediaStream.getDirection() == null) ? false : peerMediaStream.getDirection().equals((java.lang.Object)Direction.SendOnly)) {
                                    direction = Direction.ReceiveOnly;
                                }
                            }

                            // Negotiate encryption role.
                            EncryptionRole encryptionRole = thisMediaStream.getEncryptionRole();
                            // A Default local role takes the opposite of the peer: Passive when
                            // the peer is Active, and Active in every other case, including a
                            // Default or missing peer role.
                            if ((encryptionRole == null) ? false : encryptionRole.equals((java.lang.Object)EncryptionRole.Default)) {
                                // Pick opposite.
                                if ((peerMediaStream.getEncryptionRole() == null) ? false : peerMediaStream.getEncryptionRole().equals((java.lang.Object)EncryptionRole.Active)) {
                                    encryptionRole = EncryptionRole.Passive;
                                } else {
                                    encryptionRole = EncryptionRole.Active;
                                }
                            }

                            // Clone a new stream using negotiated properties and trimmed payloads and modes.
                            mediaStream = new ICEMediaStream(getServerAddresses(), (ICEMediaFormat[])payloadsToUse.toArray(new ICEMediaFormat[0]), thisMediaStream.getSdpMediaType(), thisMediaStream.getProtocol(), thisMediaStream.getRtpMode(), direction, (EncryptionMode[])((enableDtls) ? new EncryptionMode[] {} : new EncryptionMode[] {
                                (EncryptionMode)ArrayListExtensions.getItem(modesToUse).get(0)
                            }), encryptionRole, enableDtls, useMux, thisMediaStream.getSctpProtocol(), thisMediaStream.getSctpChannelCount(), thisMediaStream.getSctpPort(), thisMediaStream.getSctpMaxMessageSize(), peerMediaStream.getIndex());

                            // Port range and queue limit are copied field by field, because the
                            // constructor does not take them.
                            mediaStream._portMin = thisMediaStream._portMin;
                            mediaStream._portMax = thisMediaStream._portMax;
                            mediaStream._maxQueuedPackets = thisMediaStream._maxQueuedPackets;
                            mediaStream.setDisableKeepAliveThread(thisMediaStream.getDisableKeepAliveThread());
                            mediaStream.setDynamicProperties(thisMediaStream.getDynamicProperties());

                            if (enableDtls) {
                                mediaStream.setRemoteFingerprintAttribute(peerMediaStream.getFingerprintAttribute());
                            }

                            // The first successfully negotiated desired stream wins; a desired
                            // stream that matched on type but failed negotiation lets the scan
                            // move on to the next one.
                            break;
                        }
                    }
                }
            }

            if (mediaStream == null) {
                // The mirror stream reuses the offer's formats, modes and SCTP settings but is
                // marked Inactive and disabled, so gathering skips it and sends on it throw.
                mediaStream = new ICEMediaStream(getServerAddresses(), peerMediaStream.getMediaFormats(), peerMediaStream.getSdpMediaType(), peerMediaStream.getProtocol(), peerMediaStream.getRtpMode(), Direction.Inactive, peerMediaStream.getEncryptionModes(), peerMediaStream.getEncryptionRole(), peerMediaStream.getOfferDtls(), peerMediaStream.getMultiplexRtpRtcp(), peerMediaStream.getSctpProtocol(), peerMediaStream.getSctpChannelCount(), peerMediaStream.getSctpPort(), peerMediaStream.getSctpMaxMessageSize(), peerMediaStream.getIndex());

                mediaStream.setDisabled(true);
            }

            // Settings and callbacks are applied to every answer stream, disabled ones included,
            // so callbacks always reach this agent.
            updateMediaStreamProps(mediaStream);
            setMediaStreamCallbacks(mediaStream);

            // Set peer DTLS.
            if (mediaStream.getOfferDtls()) {
                if (_dtlsCertificate == null) {
                    _dtlsCertificate = Certificate.generateCertificate();

                } else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();

                }

                // The DTLS certificate follows the same lazy creation and regeneration rule as in
                // the constructor, shared with all other DTLS streams.
                mediaStream.setDtlsCertificate(_dtlsCertificate);
            }

            // Initialize encryption.
            mediaStream.initializeEncryption(enableDtls);

            // Copy crypto attribute tags from the peer, if present.
            if (peerMediaStream.getCryptoAttributes() != null && mediaStream.getCryptoAttributes() != null) {
                for (SDPCryptoAttribute cryptoAttribute1 : peerMediaStream.getCryptoAttributes()) {
                    for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes()) {
                        String cryptoAttrCryptoSuite = cryptoAttribute.getCryptoSuite();
                        if ((cryptoAttrCryptoSuite == null ? cryptoAttrCryptoSuite == cryptoAttribute1.getCryptoSuite() : cryptoAttrCryptoSuite.equals((java.lang.Object)cryptoAttribute1.getCryptoSuite()))) {
                            cryptoAttribute.setTag(cryptoAttribute1.getTag());
                        }
                    }
                }
            }

            supportedMediaStreams.add(mediaStream);
        }
        return (ICEMediaStream[])supportedMediaStreams.toArray(new ICEMediaStream[0]);
    }

    final void processPeerClose(final String reason) {
        raisePeerClose(reason);
    }

    /**
     * A peer close becomes a local disconnect carrying the peer's reason; its completion raises
     * OnDown when the disconnect succeeded.
     */
    private void processPeerCloseArgs(final String reason) {
        ICEDisconnectArgs a = new ICEDisconnectArgs(reason);
        a.setOnComplete(new SingleAction() {
                                  public void invoke(final Object arg) {
                                  try {
                                    processPeerCloseArgsComplete((ICEDisconnectCompleteArgs)arg);
                                  } catch (Exception ignored) {}
                                }
                          });
        disconnect(a);
    }

    final void processPeerCloseArgsComplete(final ICEDisconnectCompleteArgs args) {
        // OnDown is raised here only when the disconnect finished without an exception; the error
        // path in disconnect has already raised it.
        if (args.getException() == null) {
            raiseDown(args.getReason(), false, false);
        }
    }

    private void processPeerRTCPPackets(final RTCPPacket[] packets, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaStream mediaStream) {
        if (packets != null) {
            // Null packet arrays are dropped; the same null filter applies to RTP packets and SCTP
            // messages below.
            raiseReceiveRTCP(mediaStream, packets);
        }
    }

    private void processPeerRTPPacket(final RTPPacket packet, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaFormat mediaFormat, final ICEMediaStream mediaStream) {
        if (packet != null) {
            raiseReceiveRTP(mediaStream, mediaFormat, packet);
        }
    }

    private void processPeerSCTPMessage(final SCTPMessage message, final int channelIndex, final ICEMediaStream mediaStream) {
        if (message != null) {
            raiseReceiveSCTP(mediaStream, message, channelIndex);
        }
    }

    final void processRelayFailure() {
        raiseRelayFailure();
    }

    final void processRTCPPackets(final RTCPPacket[] packets, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaStream mediaStream) {
        // Incoming stream traffic always goes through the raisePeer methods, which queue it until
        // the agent reaches Completing.
        raisePeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
    }

    final void processRTPPacket(final RTPPacket packet, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaFormat mediaFormat, final ICEMediaStream mediaStream) {
        raisePeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
    }

    final void processSCTPFinished() {
        concludeProcessing();
    }

    final void processSCTPMessage(final SCTPMessage message, final int channelIndex, final ICEMediaStream mediaStream) {
        raisePeerSCTPMessage(message, channelIndex, mediaStream);
    }

    final void processSTUNMessage(final STUNMessage message, final ICECandidate localCandidate, final TransportAddress remoteAddress) {
        // Every inbound STUN request updates or creates a candidate pair and may nominate it.
        updateCandidatePair(message, localCandidate, remoteAddress);
    }

    private void raiseAcceptComplete() {
        // The accept callbacks reuse the stored accept args, so the offer or answer and dynamic
        // properties given to accept are echoed back; missing handlers are skipped.
        if (_acceptArgs.getOnComplete() != null) {
            ICEAcceptCompleteArgs args = new ICEAcceptCompleteArgs();
            args.setOfferAnswer(_acceptArgs.getOfferAnswer());
            args.setDynamicProperties(_acceptArgs.getDynamicProperties());

            _acceptArgs.getOnComplete().invoke(args);
        }
    }

    private void raiseAcceptFailure(final Exception exception) {
        if (_acceptArgs.getOnFailure() != null) {
            ICEAcceptFailureArgs args = new ICEAcceptFailureArgs();
            args.setOfferAnswer(_acceptArgs.getOfferAnswer());
            args.setDynamicProperties(_acceptArgs.getDynamicProperties());

            args.setException(exception);
            _acceptArgs.getOnFailure().invoke(args);
        }
    }

    private void raiseAcceptSuccess() {
        if (_acceptArgs.getOnSuccess() != null) {
            ICEAcceptSuccessArgs args = new ICEAcceptSuccessArgs();
            args.setOfferAnswer(_acceptArgs.getOfferAnswer());
            args.setDynamicProperties(_acceptArgs.getDynamicProperties());

            // Success carries a snapshot of the negotiated streams; when accept comes before
            // create, this list is still empty.
            args.setMediaStreams((ICEMediaStream[])__mediaStreams.toArray(new ICEMediaStream[0]));
            _acceptArgs.getOnSuccess().invoke(args);
        }
    }

    private void raiseCandidate(final Candidate candidate) {
        SingleAction handler = _onCandidate;
        if (handler != null) {
            ICEAgentCandidateArgs args = new ICEAgentCandidateArgs();
            args.setCandidate(candidate);
            args.setDynamicProperties(super.getDynamicProperties());
            handler.invoke(args);
        }
    }

    private void raiseCreateComplete() {
        // The create callbacks are built from the stored create args in the same way; success also
        // carries the generated offer or answer.
        if (_createArgs.getOnComplete() != null) {
            ICECreateCompleteArgs args = new ICECreateCompleteArgs();
            args.setDynamicProperties(_createArgs.getDynamicProperties());

            _createArgs.getOnComplete().invoke(args);
        }
    }

    private void raiseCreateFailure(final Exception exception) {
        if (_createArgs.getOnFailure() != null) {
            ICECreateFailureArgs args = new ICECreateFailureArgs();
            args.setDynamicProperties(_createArgs.getDynamicProperties());

            args.setException(exception);
            _createArgs.getOnFailure().invoke(args);
        }
    }

    private void raiseCreateSuccess(final OfferAnswer offerAnswer) {
        if (_createArgs.getOnSuccess() != null) {
            ICECreateSuccessArgs args = new ICECreateSuccessArgs();
            args.setDynamicProperties(_createArgs.getDynamicProperties());

            args.setOfferAnswer(offerAnswer);
            _createArgs.getOnSuccess().invoke(args);
        }
    }

    /**
     * Disconnects after a dead stream is detected.
     *
     */
    void raiseDeadStream() {
        // A dead stream becomes a local disconnect; its completion raises OnDown with the
        // dead-stream flag set.
        ICEDisconnectArgs a = new ICEDisconnectArgs("Dead stream detected.");
        a.setOnComplete(new SingleAction() {
                                  public void invoke(final Object arg) {
                                  try {
                                    raiseDeadStreamComplete((ICEDisconnectCompleteArgs)arg);
                                  } catch (Exception ignored) {}
                                }
                          });
        disconnect(a);
    }

    final void raiseDeadStreamComplete(final ICEDisconnectCompleteArgs args) {
        if (args.getException() == null) {
            raiseDown(args.getReason(), true, false);
        }
    }

    private void raiseDisconnectComplete(final ICEDisconnectArgs args, final Exception exception) {
        // Null args or a missing completion handler skip the callback; the disconnect error path
        // can reach this with args whose handler is unset.
        if (args != null && args.getOnComplete() != null) {
            ICEDisconnectCompleteArgs e = new ICEDisconnectCompleteArgs();
            e.setDynamicProperties(args.getDynamicProperties());

            e.setReason(args.getReason());
            e.setException(exception);
            args.getOnComplete().invoke(e);
        }
    }

    /**
     * Marks every stream completed before notifying, so streams are already finalized when OnDown
     * handlers run.
     */
    private void raiseDown(final String reason, final boolean deadStreamDetected, final boolean relayFailureDetected) {
        // Mark all media streams as completed.
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;
            mediaStream.setCompleted();
        }

        SingleAction handler = _onDown;
        if (handler != null) {
            ICEAgentDownArgs args = new ICEAgentDownArgs();
            args.setReason(reason);
            args.setDynamicProperties(super.getDynamicProperties());
            args.setDeadStreamDetected(deadStreamDetected);
            args.setRelayFailureDetected(relayFailureDetected);
            handler.invoke(args);
        }
    }

    private void raiseInit() {
        SingleAction handler = _onInit;
        if (handler != null) {
            ICEAgentInitArgs e = new ICEAgentInitArgs();
            e.setRole(getRole());
            e.setDynamicProperties(super.getDynamicProperties());
            handler.invoke(e);
        }
    }

    /**
     * Queues a local candidate until the peer is ready, otherwise processes it.
     *
     */
    void raiseLocalCandidate(final ICECandidate candidate) {
        // The unlocked test is a fast path; the flag is tested again under _peerReadyLock, so a
        // candidate cannot enter the queue after doICE has flushed it. Early mode skips queueing
        // entirely, because its candidates go into the SDP.
        if (!_peerReady && !_earlyCandidates) {
            synchronized (_peerReadyLock) {
                if (!_peerReady) {
                    ICELocalCandidateArgs args = new ICELocalCandidateArgs();
                    args.setCandidate(candidate);
                    _candidateArgsQueue.add(args);
                    return;
                }
            }
        }
        processCandidate(candidate);
    }

    /**
     * Queues a peer close until ICE completes, otherwise processes it.
     *
     */
    void raisePeerClose(final String reason) {
        // The check and the enqueue share _stateLock with the replay in concludeProcessing, so a
        // close either enters the queue before the replay or is handled directly afterwards.
        synchronized (_stateLock) {
            if (!(((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing))) || ((_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed))))) {
                ICEPeerCloseArgs args = new ICEPeerCloseArgs();
                args.setReason(reason);
                _peerCloseArgsQueue.add(args);
                return;
            }
        }
        processPeerCloseArgs(reason);
    }

    /**
     * Queues peer RTCP packets until ICE completes, otherwise processes them.
     *
     */
    void raisePeerRTCPPackets(final RTCPPacket[] packets, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaStream mediaStream) {
        // Same queue-or-deliver rule as for peer closes: before Completing, packets are stored
        // with their context for replay.
        synchronized (_stateLock) {
            if (!(((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing))) || ((_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed))))) {
                ICEPeerRTCPPacketsArgs args = new ICEPeerRTCPPacketsArgs();
                args.setPackets(packets);
                args.setLocalCandidate(localCandidate);
                args.setRemoteAddress(remoteAddress);
                args.setMediaStream(mediaStream);
                _peerRTCPPacketsArgsQueue.add(args);
                return;
            }
        }
        processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
    }

    /**
     * Queues a peer RTP packet until ICE completes, otherwise processes it.
     *
     */
    void raisePeerRTPPacket(final RTPPacket packet, final ICECandidate localCandidate, final TransportAddress remoteAddress, final ICEMediaFormat mediaFormat, final ICEMediaStream mediaStream) {
        // The media format is kept with each queued RTP packet, so replay raises it with the
        // format it arrived under.
        synchronized (_stateLock) {
            if (!(((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing))) || ((_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed))))) {
                ICEPeerRTPPacketArgs args = new ICEPeerRTPPacketArgs();
                args.setPacket(packet);
                args.setLocalCandidate(localCandidate);
                args.setRemoteAddress(remoteAddress);
                args.setMediaStream(mediaStream);
                args.setMediaFormat(mediaFormat);
                _peerRTPPacketArgsQueue.add(args);
                return;
            }
        }
        processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
    }

    /**
     * Queues a peer SCTP message until ICE completes, otherwise processes it.
     *
     */
    void raisePeerSCTPMessage(final SCTPMessage message, final int channelIndex, final ICEMediaStream mediaStream) {
        // The channel index is kept with each queued SCTP message so replay delivers it to the
        // same channel.
        synchronized (_stateLock) {
            if (!(((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing))) || ((_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed))))) {
                ICEPeerSCTPMessageArgs args = new ICEPeerSCTPMessageArgs();
                args.setMessage(message);
                args.setChannelIndex(channelIndex);
                args.setMediaStream(mediaStream);
                _peerSCTPMessageArgsQueue.add(args);
                return;
            }
        }
        processPeerSCTPMessage(message, channelIndex, mediaStream);
    }

    private void raiseReceiveRTCP(final ICEMediaStream mediaStream, final RTCPPacket[] packets) {
        // mediaIndex is the stream's position among all streams; streamIndex starts there and
        // drops by one for each earlier stream of a different media type. With streams audio,
        // video, audio, a packet on index 2 gives streamIndex 1 and mediaIndex 2.
        int streamIndex = mediaStream.getIndex();
        int mediaIndex = mediaStream.getIndex();

        // Get media stream.
        ICEMediaStream[] mediaStreams = getMediaStreams();

        // Shift stream index to count only preceding streams of the same media type.
        for (int i = 0; i < mediaIndex; i++) {
            String streamTypeAtIndex = mediaStreams[i].getSdpMediaType();
            if ((streamTypeAtIndex == null ? streamTypeAtIndex != mediaStream.getSdpMediaType() : !streamTypeAtIndex.equals((java.lang.Object)mediaStream.getSdpMediaType()))) {
                streamIndex--;
            }
        }

        SingleAction handler = _onReceiveRTCP;
        if (handler != null) {
            ICEAgentReceiveRTCPArgs args = new ICEAgentReceiveRTCPArgs();
            args.setMediaStream(mediaStream);
            args.setPackets(packets);
            args.setStreamIndex(streamIndex);
            args.setMediaIndex(mediaIndex);
            args.setDynamicProperties(super.getDynamicProperties());
            handler.invoke(args);
        }
    }

    private void raiseReceiveRTP(final ICEMediaStream mediaStream, final ICEMediaFormat mediaFormat, final RTPPacket packet) {
        // Computes the same type-relative position as for RTCP: with streams video, audio, video,
        // the video stream at index 2 has streamIndex 1, because one earlier stream is audio.
        int streamIndex = mediaStream.getIndex();
        int mediaIndex = mediaStream.getIndex();

        // Get media stream.
        ICEMediaStream[] mediaStreams = getMediaStreams();

        // Shift stream index to count only preceding streams of the same media type.
        for (int i = 0; i < mediaIndex; i++) {
            String streamTypeAtIndex = mediaStreams[i].getSdpMediaType();
            if ((streamTypeAtIndex == null ? streamTypeAtIndex != mediaStream.getSdpMediaType() : !streamTypeAtIndex.equals((java.lang.Object)mediaStream.getSdpMediaType()))) {
                streamIndex--;
            }
        }

        SingleAction handler = _onReceiveRTP;
        if (handler != null) {
            ICEAgentReceiveRTPArgs args = new ICEAgentReceiveRTPArgs();
            args.setMediaStream(mediaStream);
            args.setMediaFormat(mediaFormat);
            args.setPacket(packet);
            args.setStreamIndex(streamIndex);
            args.setMediaIndex(mediaIndex);
            args.setDynamicProperties(super.getDynamicProperties());
            handler.invoke(args);
        }
    }

    private void raiseReceiveSCTP(final ICEMediaStream mediaStream, final SCTPMessage message, final int channelIndex) {
        // The channel index is passed through unchanged; only the stream position is converted.
        // For example, an SCTP stream at index 0 always has streamIndex 0.
        int streamIndex = mediaStream.getIndex();
        int mediaIndex = mediaStream.getIndex();

        // Get media stream.
        ICEMediaStream[] mediaStreams = getMediaStreams();

        // Shift stream index to count only preceding streams of the same media type.
        for (int i = 0; i < mediaIndex; i++) {
            String streamTypeAtIndex = mediaStreams[i].getSdpMediaType();
            if ((streamTypeAtIndex == null ? streamTypeAtIndex != mediaStream.getSdpMediaType() : !streamTypeAtIndex.equals((java.lang.Object)mediaStream.getSdpMediaType()))) {
                streamIndex--;
            }
        }

        SingleAction handler = _onReceiveSCTP;
        if (handler != null) {
            ICEAgentReceiveSCTPArgs args = new ICEAgentReceiveSCTPArgs();
            args.setMediaStream(mediaStream);
            args.setMessage(message);
            args.setChannelIndex(channelIndex);
            args.setStreamIndex(streamIndex);
            args.setMediaIndex(mediaIndex);
            args.setDynamicProperties(super.getDynamicProperties());
            handler.invoke(args);
        }
    }

    /**
     * Disconnects after a relay failure is detected.
     *
     */
    void raiseRelayFailure() {
        // A relay failure becomes a local disconnect; its completion raises OnDown with the
        // relay-failure flag set.
        ICEDisconnectArgs a = new ICEDisconnectArgs("Relay failure detected.");
        a.setOnComplete(new SingleAction() {
                                  public void invoke(final Object arg) {
                                  try {
                                    raiseRelayFailureComplete((ICEDisconnectCompleteArgs)arg);
                                  } catch (Exception ignored) {}
                                }
                          });
        disconnect(a);
    }

    final void raiseRelayFailureComplete(final ICEDisconnectCompleteArgs args) {
        if (args.getException() == null) {
            raiseDown(args.getReason(), false, true);
        }
    }

    /**
     * Marks every stream completed, then raises OnUp with the role and a snapshot of the
     * negotiated streams.
     */
    private void raiseUp() {
        for (Object x : __mediaStreams) {
            ICEMediaStream mediaStream = (ICEMediaStream)x;
            mediaStream.setCompleted();
        }

        SingleAction handler = _onUp;
        if (handler != null) {
            ICEAgentUpArgs e = new ICEAgentUpArgs();
            e.setRole(getRole());
            e.setMediaStreams(getMediaStreams());
            e.setDynamicProperties(super.getDynamicProperties());
            handler.invoke(e);
        }
    }

    /**
     * Sends an RTCP message to the peer agent.
     *
     */
    public int sendRTCP(final RTCPPacket[] packets, final int mediaIndex) {
        // Returns -1 without sending while the agent is not Completing or Completed, or when the
        // stream entry is null; a disabled stream throws to the caller.
        try {
            int bytesSent = -1;
            synchronized (_stateLock) {
                if (!((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing)) || (_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed)))) {
                    return bytesSent;
                }
            }
            ICEMediaStream mediaStream = getMediaStreams()[mediaIndex];

            if (mediaStream == null) {
                return bytesSent;
            }

            // Check for disabled stream.
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }

            // Send.
            try {
                // On a send error, the agent starts a graceful disconnect with the error message
                // and returns -1, because bytesSent is never assigned; the error does not reach
                // the caller.
                bytesSent = mediaStream.sendRTCP(packets);
            } catch (Exception ex) {
                // An exception occurred while trying to send data to the peer.
                // Gracefully disconnect from the peer.
                disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
            }

            return bytesSent;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sends an RTP message to the peer agent.
     *
     */
    public int sendRTP(final RTPPacket packet, final byte payloadType, final int mediaIndex) {
        // Same readiness and disabled checks as sendRTCP, with -1 meaning nothing was sent.
        try {
            int bytesSent = -1;
            synchronized (_stateLock) {
                if (!((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing)) || (_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed)))) {
                    return bytesSent;
                }
            }
            ICEMediaStream mediaStream = getMediaStreams()[mediaIndex];

            if (mediaStream == null) {
                return bytesSent;
            }

            // Check for disabled stream.
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }

            // The payload type is written into the caller's packet object before sending, so the
            // caller's packet keeps this value afterwards.
            packet.setPayloadType(payloadType);

            // Send.
            try {
                bytesSent = mediaStream.sendRTP(packet);
            } catch (Exception ex) {
                // An exception occurred while trying to send data to the peer.
                // Gracefully disconnect from the peer.
                disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
            }

            return bytesSent;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sends an SCTP message to the peer agent.
     *
     */
    public void sendSCTP(final SendSCTPArgs args, final int mediaIndex) {
        // Unlike RTP and RTCP, an SCTP send before the agent is ready throws instead of returning
        // a value.
        try {
            synchronized (_stateLock) {
                if (!((_state == null ? _state == ICEAgentState.Completing : _state.equals((java.lang.Object)ICEAgentState.Completing)) || (_state == null ? _state == ICEAgentState.Completed : _state.equals((java.lang.Object)ICEAgentState.Completed)))) {
                    throw new Exception("Media stream is not ready.");
                }
            }
            ICEMediaStream mediaStream = getMediaStreams()[mediaIndex];

            // Check for disabled stream.
            if (mediaStream.getDisabled()) {
                throw new Exception("Media stream is unsupported by peer.");
            }

            // Send.
            try {
                mediaStream.sendSCTP(args);
            } catch (Exception ex) {
                // An exception occurred while trying to send data to the peer.
                // Gracefully disconnect from the peer.
                disconnect(new ICEDisconnectArgs(StringExtensions.format("Could not send SCTP. {0}", ex.getMessage())));
                // On a send error, the disconnect starts first and then the same exception is
                // rethrown, so the caller sees the failure.
                throw ex;

            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Each generated-value setter pushes the new value into every stream immediately, so streams
     * always mirror the agent's settings.
     */
    private void setGeneratedCname(final String value) {
        this.__generatedCname = value;
        updateMediaStreamProps();
    }

    private void setGeneratedPassword(final String value) {
        this.__generatedPassword = value;
        updateMediaStreamProps();
    }

    private void setGeneratedUsername(final String value) {
        this.__generatedUsername = value;
        updateMediaStreamProps();
    }

    /**
     * Wires each stream callback to this agent. Casts happen here, and any exception inside a
     * handler is swallowed, so a failing handler never reaches the stream's own thread.
     */
    private void setMediaStreamCallbacks(final ICEMediaStream mediaStream) {
        // Set events.
        mediaStream.setOnDeadStream(new EmptyAction() {
            public void invoke() {
              try {
                processDeadStream();
              } catch (Exception ignored) {}
            }
            });
        mediaStream.setOnRelayFailure(new EmptyAction() {
            public void invoke() {
              try {
                processRelayFailure();
              } catch (Exception ignored) {}
            }
            });
        mediaStream.setOnSTUNMessage(new Action3() {
            public void invoke(final Object arg1, final Object arg2, final Object arg3) {
              try {
                processSTUNMessage((STUNMessage)arg1, (ICECandidate)arg2, (TransportAddress)arg3);
              } catch (Exception ignored) {}
            }
            });
        mediaStream.setOnRTPPacket(
            new Action5() {
                  public void invoke(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
                  try {
                    processRTPPacket((RTPPacket)arg1, (ICECandidate)arg2, (TransportAddress)arg3, (ICEMediaFormat)arg4, (ICEMediaStream)arg5);
                  } catch (Exception ignored) {}
                }
          }
        );
        mediaStream.setOnRTCPPackets(
            new Action4() {
                  public void invoke(final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
                  try {
                    processRTCPPackets((RTCPPacket[])arg1, (ICECandidate)arg2, (TransportAddress)arg3, (ICEMediaStream)arg4);
                  } catch (Exception ignored) {}
                }
          }
        );
        mediaStream.setOnSCTPMessage(
            new Action3() {
                  public void invoke(final Object arg1, final Object arg2, final Object arg3) {
                  try {
                    // The channel index arrives boxed and is unboxed here by the Integer cast.
                    processSCTPMessage((SCTPMessage)arg1, (Integer)arg2, (ICEMediaStream)arg3);
                  } catch (Exception ignored) {}
                }
          }
        );
        mediaStream.setOnLocalCandidate(new SingleAction() {
                  public void invoke(final Object arg) {
                  try {
                    processLocalCandidate((ICECandidate)arg);
                  } catch (Exception ignored) {}
                }
          });
        mediaStream.setOnPeerClose(new SingleAction() {
                  public void invoke(final Object arg) {
                  try {
                    processPeerClose((String)arg);
                  } catch (Exception ignored) {}
                }
          });
        mediaStream.setOnDTLSFinished(new EmptyAction() {
                  public void invoke() {
                  try {
                    processDTLSFinished();
                  } catch (Exception ignored) {}
                }
          });
        mediaStream.setOnSCTPFinished(new EmptyAction() {
                  public void invoke() {
                  try {
                    processSCTPFinished();
                  } catch (Exception ignored) {}
                }
          });

        // Set component events.
        mediaStream.setComponentCallbacks();
    }

    private void setRole(final ICEAgentRole value) {
        this.__role = value;
        updateMediaStreamProps();
    }

    private void setServerAddresses(final TransportAddress[] value) {
        // Server addresses are not copied into streams here; streams receive them through their
        // constructors.
        this._serverAddresses = value;
    }

    private void setSuppressPrivateCandidates(final boolean value) {
        this.__suppressPrivateCandidates = value;
        updateMediaStreamProps();
    }

    private void setSuppressPublicCandidates(final boolean value) {
        this.__suppressPublicCandidates = value;
        updateMediaStreamProps();
    }

    private void setSuppressRelayCandidates(final boolean value) {
        this.__suppressRelayCandidates = value;
        updateMediaStreamProps();
    }

    private void setTieBreaker(final long value) {
        this.__tieBreaker = value;
        updateMediaStreamProps();
    }

    private void setVirtualAdapters(final VirtualAdapter[] value) {
        this.__virtualAdapters = value;
        updateMediaStreamProps();
    }

    /**
     * Updates the candidate pair for a given remote STUN message.
     *
     */
    void updateCandidatePair(final STUNMessage requestMessage, final ICECandidate localCandidate, final TransportAddress peerAddress) {
        // The component is found from the local candidate's stream index and its 1-based component
        // id.
        ICEComponent component = getMediaStreams()[localCandidate.getMediaStreamIndex()].getComponents()[localCandidate.getComponentId() - 1];

        // A remote candidate is looked up by the request's source address and port; an unknown
        // source becomes a peer reflexive candidate whose priority comes from the request's
        // PRIORITY attribute.
        ICECandidate remoteCandidate = component.getCheckList().findMatchingRemoteCandidate(peerAddress.getIPAddress(), peerAddress.getPort());
        if (remoteCandidate == null) {
            // Create remote peer reflexive candidate.
            ICEUdpPeerReflexiveCandidate prc = new ICEUdpPeerReflexiveCandidate(peerAddress.getIPAddress(), peerAddress.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), (ICEUdpCandidate)localCandidate);
            remoteCandidate = prc;

            prc.setPriority(requestMessage.getPriority().getPriority());

            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { prc.toString(), component.getSdpMediaType() });
            }
        }

        // Form candidate pair.
        ICECandidatePair p = new ICECandidatePair(localCandidate, remoteCandidate);
        // Pair priority depends on this agent's role, so it is assigned before matching against
        // existing pairs.
        p.assignPriority(getRole());

        // Get existing candidate pair, if any.
        ICECandidatePair candidatePair = component.getCheckList().findMatchingCandidatePair(p);
        // A pair not yet in the check list is added as Waiting, which hands it to the check thread
        // through getWaitingCandidatePair.
        if (candidatePair == null) {
            p.setState(ICECandidatePairState.Waiting);
            component.getCheckList().addCandidatePair(p);
            candidatePair = p;
        }

        // RULE 1: If the responder is in controlled mode...
        if ((getRole() == null ? getRole() == ICEAgentRole.Controlled : getRole().equals((java.lang.Object)ICEAgentRole.Controlled))) {
            // RULE 2: ...and has received a USE-CANDIDATE...
            if (requestMessage.getUseCandidate() != null) {
                // RULE 3: ...and the candidate pair is in the valid list...
                ICECandidatePairState candidatePairState = candidatePair.getState();
                if ((candidatePairState == null ? candidatePairState == ICECandidatePairState.Succeeded : candidatePairState.equals((java.lang.Object)ICECandidatePairState.Succeeded))) {
                    // RULE 4: ...set the nominated flag of the valid pair.
                    candidatePair.getValidPair().setNominated(true);
                    // Nominating the valid pair notifies its local candidate's handler, and then
                    // concludeProcessing checks whether every component now has a nomination.
                    candidatePair.getValidPair().getLocalCandidate().getOnNominatedPairFound().invoke();

                    // After a successful connection check, conclude ICE and perform postprocessing.
                    concludeProcessing();
                }
                // RULE 5: otherwise (not in valid list)...
                else
                {
                    // Set flag to request (insert) and nominate pair.
                    candidatePair.setUseCandidateReceived(true);
                }
            }
        }
    }

    private void updateMediaStreamProps(final ICEMediaStream[] mediaStreams) {
        // A null array is ignored; the constructor calls this before _desiredMediaStreams is set.
        if (mediaStreams != null) {
            for (ICEMediaStream mediaStream : mediaStreams) {
                // Update individual streams using this collection.
                updateMediaStreamProps(mediaStream);
            }
        }
    }

    /**
     * Copies the role, suppression flags, generated credentials, tie-breaker and virtual adapters
     * into the stream, then lets the stream pass them on to its components.
     */
    private void updateMediaStreamProps(final ICEMediaStream mediaStream) {
        mediaStream.setRole(getRole());
        mediaStream.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        mediaStream.setSuppressPublicCandidates(getSuppressPublicCandidates());
        mediaStream.setSuppressRelayCandidates(getSuppressRelayCandidates());
        mediaStream.setCname(getGeneratedCname());
        mediaStream.setUsername(getGeneratedUsername());
        mediaStream.setPassword(getGeneratedPassword());
        mediaStream.setTieBreaker(getTieBreaker());
        mediaStream.setVirtualAdapters(getVirtualAdapters());
        mediaStream.updateComponentProps();
    }

    private void updateMediaStreamProps() {
        // Both the session streams and the desired streams are updated; when offering they are the
        // same objects, so those are updated twice with the same values.
        updateMediaStreamProps(getMediaStreams());
        updateMediaStreamProps(_desiredMediaStreams);
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable is thrown unchanged;
        // callers write throw rethrow(...) so the compiler treats the statement as terminating.
        throw (T) thrown;
    }

}
