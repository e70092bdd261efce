/*
 * Runs one peer link through its life: initialize it, create a local offer or answer, accept the
 * remote one, trade candidates, send media, then close. Each public operation checks its arguments
 * and its one-shot flags under a shared state lock, then passes the work to an abstract
 * ...Internal method that a subclass supplies. The subclass reports back through the onXxx hooks,
 * which update the flags and then call the caller's AcceptArgs, CreateArgs or CloseArgs callbacks.
 * Remote candidates that arrive before both create and accept have succeeded are held and replayed
 * once both have. The raise methods build event args and call the registered listeners; a listener
 * exception goes to the unhandled-exception event or, if that does not handle it, to
 * AsyncException.asyncThrow.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Subclasses supply the eight ...Internal methods declared at the end. Event args are filled with
 * (Link)this, so the concrete object must be a Link or those casts throw ClassCastException.
 */
public abstract class BaseLink extends BaseConference
{
    /** Gets whether the server has been reached. */
    public boolean getReachedServer(){ return __reachedServer; }
    /**
     * Becomes true when a raised local candidate is public or relay, or when a local
     * offer/answer's SDP contains "typ srflx" or "typ relay". This class never sets it back to
     * false.
     */
    private boolean __reachedServer;

    /** Gets whether the peer has been reached. */
    public boolean getReachedPeer(){ return __reachedPeer; }
    /**
     * Set inside accept as soon as the one-shot check passes, so it is already true while
     * acceptInternal is still running and stays true if accept later fails.
     */
    private boolean __reachedPeer;

    /** Gets whether this link has ever come up. */
    public boolean getWasUp(){ return __wasUp; }
    /**
     * Set in raiseUp and never cleared here, so it stays true after raiseDown.
     */
    private boolean __wasUp;

    /** Gets the tie breaker ID. */
    public String getTieBreaker(){ return __tieBreaker; }
    /**
     * A new random GUID string for each instance. onCreateSuccess stamps it onto every local
     * offer/answer.
     */
    private String __tieBreaker;

    /** Gets whether this link is the controlling agent. Valid only after creating an offer or answer. */
    public boolean getControlling(){ return __controlling; }
    /**
     * create sets this before calling createInternal: createOffer passes true and createAnswer
     * passes false. onCreateSuccess copies it into OfferAnswer.setIsOffer.
     */
    private boolean __controlling;

    /** Gets the local offer/answer. */
    public OfferAnswer getLocalOfferAnswer(){ return __localOfferAnswer; }
    /**
     * Written by raiseOfferAnswer before any OnOfferAnswer listener runs.
     */
    private OfferAnswer __localOfferAnswer;

    /** Gets the remote offer/answer. */
    public OfferAnswer getRemoteOfferAnswer(){ return __remoteOfferAnswer; }
    /**
     * Assigned by accept after the one-shot check and outside _stateLock. It keeps the value even
     * if acceptInternal fails.
     */
    private OfferAnswer __remoteOfferAnswer;

    /** Gets whether CreateOffer/Answer is underway. */
    public boolean getIsCreating(){ return __isCreating; }
    /**
     * The create, accept and close flag pairs are read and written under _stateLock. A failed
     * create clears both of its flags, so a later create call passes the one-shot check again,
     * while a successful create blocks any further create.
     */
    private boolean __isCreating;

    /** Gets whether CreateOffer/Answer has completed successfully. */
    public boolean getHasCreated(){ return __hasCreated; }
    private boolean __hasCreated;

    /** Gets whether Accept is underway. */
    public boolean getIsAccepting(){ return __isAccepting; }
    /**
     * onAcceptFailure clears this flag and hasAccepted, so accept may be retried after a failure.
     * After a success it may not.
     */
    private boolean __isAccepting;

    /** Gets whether Accept has completed successfully. */
    public boolean getHasAccepted(){ return __hasAccepted; }
    private boolean __hasAccepted;

    /** Gets whether Close is underway. */
    public boolean getIsClosing(){ return __isClosing; }
    private boolean __isClosing;

    /** Gets whether Close has completed. */
    public boolean getHasClosed(){ return __hasClosed; }
    /**
     * onCloseComplete sets this whether or not closeInternal reported an exception, so close can
     * never run twice.
     */
    private boolean __hasClosed;

    /** Gets whether the link is opening. */
    public boolean getIsOpening(){ return __isOpening; }
    /**
     * raiseInit sets this. raiseUp or raiseDown clears it.
     */
    private boolean __isOpening;

    /** Gets whether the link has ever come up. */
    public boolean getHasOpened(){ return __hasOpened; }
    private boolean __hasOpened;

    /** Gets whether the link is currently up. */
    public boolean getIsOpened(){ return __isOpened; }
    /**
     * True only between raiseUp and raiseDown. Each of those runs at most once per instance, so
     * the link cannot come back up after it has gone down. sendRTCP, sendRTP and sendSCTP all
     * require this flag.
     */
    private boolean __isOpened;

    /** Gets the negotiated streams. */
    public Stream[] getNegotiatedStreams(){ return __negotiatedStreams; }
    /**
     * Not assigned in this class. sendRTP indexes it with a stream's position in getStreams, so
     * the two arrays are read as parallel.
     */
    Stream[] __negotiatedStreams = null;

    /** Gets the local candidates. */
    public Candidate[] getAllLocalCandidates(){ synchronized(__allLocalCandidatesLock){ return (Candidate[])this.__allLocalCandidates.toArray(new Candidate[0]); } }
    /**
     * Raw list guarded by __allLocalCandidatesLock. raiseCandidate adds to it only when an
     * OnCandidate listener is registered.
     */
    private ArrayList __allLocalCandidates = new ArrayList();
    private Object __allLocalCandidatesLock = new Object();

    /** Gets the local candidate types. */
    public CandidateType[] getAllLocalCandidateTypes()
    {
        // Builds one entry per candidate from a snapshot. Order and duplicates are kept, so two
        // relay candidates give two Relay entries.
        ArrayList types = new ArrayList();
        for (Object candidateObj : this.getAllLocalCandidates())
        {
            Candidate candidate = (Candidate)candidateObj;
            types.add(candidate.getType());
        }
        return (CandidateType[])types.toArray(new CandidateType[0]);
    }

    /** Gets the remote candidates. */
    public Candidate[] getAllRemoteCandidates(){ synchronized(__allRemoteCandidatesLock){ return (Candidate[])this.__allRemoteCandidates.toArray(new Candidate[0]); } }
    /**
     * Guarded by __allRemoteCandidatesLock. Every candidate passed to addRemoteCandidate is stored
     * here, including ones still waiting in _earlyCandidates.
     */
    private ArrayList __allRemoteCandidates = new ArrayList();
    private Object __allRemoteCandidatesLock = new Object();

    /** Gets the remote candidate types. */
    public CandidateType[] getAllRemoteCandidateTypes()
    {
        ArrayList types = new ArrayList();
        for (Object candidateObj : this.getAllRemoteCandidates())
        {
            Candidate candidate = (Candidate)candidateObj;
            types.add(candidate.getType());
        }
        return (CandidateType[])types.toArray(new CandidateType[0]);
    }

    /** Gets or sets the peer ID. */
    public String getPeerId(){ return _peerId; }
    public void setPeerId(String value){ _peerId = value; }
    private String _peerId;

    /** Gets or sets the peer state. */
    public Object getPeerState(){ return _peerState; }
    public void setPeerState(Object value){ _peerState = value; }
    private Object _peerState;

    /** Occurs when this link has a new candidate available. */
    public void addOnCandidate(SingleAction<LinkCandidateArgs> value){ _onCandidate = (SingleAction<LinkCandidateArgs>)Delegate.combine(_onCandidate, value); }
    public void removeOnCandidate(SingleAction<LinkCandidateArgs> value){ _onCandidate = (SingleAction<LinkCandidateArgs>)Delegate.remove(_onCandidate, value); }
    private SingleAction<LinkCandidateArgs> _onCandidate;

    /** Occurs when this link has shutdown. */
    public void addOnDown(SingleAction<LinkDownArgs> value){ _onDown = (SingleAction<LinkDownArgs>)Delegate.combine(_onDown, value); }
    public void removeOnDown(SingleAction<LinkDownArgs> value){ _onDown = (SingleAction<LinkDownArgs>)Delegate.remove(_onDown, value); }
    private SingleAction<LinkDownArgs> _onDown;

    /** Occurs when this link has been initialized. */
    public void addOnInit(SingleAction<LinkInitArgs> value){ _onInit = (SingleAction<LinkInitArgs>)Delegate.combine(_onInit, value); }
    public void removeOnInit(SingleAction<LinkInitArgs> value){ _onInit = (SingleAction<LinkInitArgs>)Delegate.remove(_onInit, value); }
    private SingleAction<LinkInitArgs> _onInit;

    /** Occurs when this link has a new local offer/answer available. */
    public void addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value){ _onOfferAnswer = (SingleAction<LinkOfferAnswerArgs>)Delegate.combine(_onOfferAnswer, value); }
    public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value){ _onOfferAnswer = (SingleAction<LinkOfferAnswerArgs>)Delegate.remove(_onOfferAnswer, value); }
    private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;

    /** Occurs when this link has received RTCP. */
    public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value){ _onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>)Delegate.combine(_onReceiveRTCP, value); }
    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value){ _onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>)Delegate.remove(_onReceiveRTCP, value); }
    private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;

    /** Occurs when this link has received RTP. */
    public void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value){ _onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>)Delegate.combine(_onReceiveRTP, value); }
    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value){ _onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>)Delegate.remove(_onReceiveRTP, value); }
    private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;

    /** Occurs when this link has received SCTP. */
    public void addOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value){ _onReceiveSCTP = (SingleAction<LinkReceiveSCTPArgs>)Delegate.combine(_onReceiveSCTP, value); }
    public void removeOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value){ _onReceiveSCTP = (SingleAction<LinkReceiveSCTPArgs>)Delegate.remove(_onReceiveSCTP, value); }
    private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTP;

    /** Occurs when an unhandled exception occurs. */
    public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value){ _onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, value); }
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value){ _onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, value); }
    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

    /** Occurs when this link comes up. */
    public void addOnUp(SingleAction<LinkUpArgs> value){ _onUp = (SingleAction<LinkUpArgs>)Delegate.combine(_onUp, value); }
    public void removeOnUp(SingleAction<LinkUpArgs> value){ _onUp = (SingleAction<LinkUpArgs>)Delegate.remove(_onUp, value); }
    private SingleAction<LinkUpArgs> _onUp;

    /**
     * The tie breaker is the only value here that differs between instances. Every flag starts
     * false and both candidate lists start empty.
     */
    protected BaseLink()
    {
        __tieBreaker = Guid.newGuid().toString();
        __isCreating = false;
        __hasCreated = false;
        __isAccepting = false;
        __hasAccepted = false;
        __isClosing = false;
        __hasClosed = false;
        __isOpening = false;
        __hasOpened = false;
        __isOpened = false;
        this.__negotiatedStreams = null;
        this.__allLocalCandidates = new ArrayList();
        this.__allLocalCandidatesLock = new Object();
        this.__allRemoteCandidates = new ArrayList();
        this.__allRemoteCandidatesLock = new Object();
    }

    /**
     * Argument, port-range and initialization errors are thrown straight to the caller before any
     * callback runs. Errors after that point, including a repeated call, are reported through
     * acceptArgs' OnFailure and then OnComplete.
     */
    public void accept(AcceptArgs acceptArgs)
    {
        // sneakyThrow lets a checked Exception escape a method that declares none. The throw
        // keyword only tells the compiler that control ends here.
        if (acceptArgs == null) { throw sneakyThrow(new Exception("acceptArgs cannot be null.")); }
        if (super.getRtpPortMin() > super.getRtpPortMax()) { throw sneakyThrow(new Exception("RTPPortMin cannot be greater than RTPPortMax.")); }
        if (super.getSctpPortMin() > super.getSctpPortMax()) { throw sneakyThrow(new Exception("SCTPPortMin cannot be greater than SCTPPortMax.")); }
        // _initialized becomes true only in initializeComplete, which runs when initializeInternal
        // calls back. Calling accept before that throws.
        if (!this._initialized) { throw sneakyThrow(new Exception("Link must be initialized before an offer/answer can be accepted.")); }
        try
        {
            synchronized(this._stateLock)
            {
                // This throw is caught below, so a second call is reported through the callbacks
                // of its own acceptArgs. _acceptArgs still holds the first call's args.
                if (this.getIsAccepting() || this.getHasAccepted()) { throw new Exception("Accept can only be invoked once."); }
                this._acceptArgs = acceptArgs;
                this.__isAccepting = true;
                this.__hasAccepted = false;
                this.__reachedPeer = true;
            }
            this.__remoteOfferAnswer = acceptArgs.getOfferAnswer();
            if (Log.getIsDebugEnabled()) { this.logOfferAnswer(acceptArgs.getOfferAnswer(), false); }
            // The subclass reports asynchronously through these two callbacks. They reach
            // onAcceptSuccess or onAcceptFailure, which read _acceptArgs rather than this method's
            // parameter.
            this.acceptInternal(acceptArgs, new EmptyAction()
            {
                @Override
                public void invoke()
                {
                    onAcceptSuccess();
                }
            }, new SingleAction<Exception>()
            {
                @Override
                public void invoke(Exception ex)
                {
                    onAcceptFailure(ex);
                }
            });
        }
        catch (Exception ex)
        {
            // Handles the one-shot rejection and any synchronous throw from acceptInternal.
            // Failure comes before complete, in the same order as onAcceptFailure.
            this.raiseAcceptFailure(acceptArgs, ex);
            this.raiseAcceptComplete(acceptArgs);
        }
    }

    /**
     * The candidate is recorded and logged before the buffering decision. A candidate that is held
     * back therefore already shows in getAllRemoteCandidates.
     */
    public void addRemoteCandidate(Candidate candidate)
    {
        if (candidate == null) { throw sneakyThrow(new Exception("candidate cannot be null.")); }
        this.cacheRemoteCandidate(candidate);
        if (Log.getIsDebugEnabled()) { this.logCandidate(candidate, false); }
        synchronized(this._stateLock)
        {
            // Candidates are held unless both create and accept have succeeded. The test runs
            // under the same lock that onCreateSuccess and onAcceptSuccess hold while they replay
            // the buffer, so no candidate can slip between the test and a replay. Example: create
            // has succeeded and accept is still running, so the candidate is queued;
            // onAcceptSuccess later sees hasCreated true and passes it on.
            if (!this.getHasCreated() || !this.getHasAccepted()) { this._earlyCandidates.add(candidate); return; }
        }
        // Runs outside _stateLock, once both negotiations have succeeded.
        this.addRemoteCandidateInternal(candidate);
    }

    private void cacheLocalCandidate(Candidate candidate)
    {
        synchronized(BaseLink.this.__allLocalCandidatesLock)
        {
            BaseLink.this.__allLocalCandidates.add(candidate);
        }
    }

    private void cacheRemoteCandidate(Candidate candidate)
    {
        synchronized(BaseLink.this.__allRemoteCandidatesLock)
        {
            BaseLink.this.__allRemoteCandidates.add(candidate);
        }
    }

    /**
     * Argument errors throw straight to the caller. A repeated close, or a synchronous throw from
     * closeInternal, is reported through closeArgs' OnComplete with the exception attached.
     */
    public void close(CloseArgs closeArgs)
    {
        if (closeArgs == null) { throw sneakyThrow(new Exception("closeArgs cannot be null.")); }
        try
        {
            synchronized(this._stateLock)
            {
                if (this.getIsClosing() || this.getHasClosed()) { throw new Exception("Close can only be invoked once."); }
                this._closeArgs = closeArgs;
                // Only isClosing is set here. hasClosed is set when closeInternal reports
                // completion through onCloseComplete.
                this.__isClosing = true;
            }
            this.closeInternal(closeArgs, new SingleAction<Exception>()
            {
                @Override
                public void invoke(Exception exception)
                {
                    onCloseComplete(exception);
                }
            });
        }
        catch (Exception ex)
        {
            // Close has no separate failure callback, so the exception travels inside
            // CloseCompleteArgs.
            this.raiseCloseComplete(closeArgs, ex);
        }
    }

    /**
     * Uses a fresh CloseArgs, so no completion callback is set and the caller is not told when
     * close finishes.
     */
    public void close()
    {
        this.close(new CloseArgs());
    }

    /**
     * Shared by createOffer and createAnswer; only the controlling flag differs. The error rules
     * match accept: validation errors throw, and later errors go to OnFailure then OnComplete.
     */
    private void create(CreateArgs createArgs, boolean controlling)
    {
        if (createArgs == null) { throw sneakyThrow(new Exception("createArgs cannot be null.")); }
        if (super.getRtpPortMin() > super.getRtpPortMax()) { throw sneakyThrow(new Exception("RTPPortMin cannot be greater than RTPPortMax.")); }
        if (super.getSctpPortMin() > super.getSctpPortMax()) { throw sneakyThrow(new Exception("SCTPPortMin cannot be greater than SCTPPortMax.")); }
        if (!this._initialized) { throw sneakyThrow(new Exception("Link must be initialized before an offer/answer can be created.")); }
        try
        {
            synchronized(this._stateLock)
            {
                if (this.getIsCreating() || this.getHasCreated()) { throw new Exception("Create can only be invoked once."); }
                // Stored before createInternal runs, so the subclass and onCreateSuccess read the
                // value chosen for this call.
                this.__controlling = controlling;
                this._createArgs = createArgs;
                this.__isCreating = true;
                this.__hasCreated = false;
            }
            this.createInternal(createArgs, controlling, new SingleAction<OfferAnswer>()
            {
                @Override
                public void invoke(OfferAnswer offerAnswer)
                {
                    onCreateSuccess(offerAnswer);
                }
            }, new SingleAction<Exception>()
            {
                @Override
                public void invoke(Exception exception)
                {
                    onCreateFailure(exception);
                }
            });
        }
        catch (Exception ex)
        {
            // Handles the one-shot rejection and any synchronous throw from createInternal.
            // Failure is reported before complete.
            this.raiseCreateFailure(createArgs, ex);
            this.raiseCreateComplete(createArgs);
        }
    }

    public void createAnswer(CreateArgs createArgs)
    {
        this.create(createArgs, false);
    }

    public void createOffer(CreateArgs createArgs)
    {
        this.create(createArgs, true);
    }

    /**
     * Reached through the callback passed to initializeInternal. _initialized is set before the
     * user callback runs, so that callback may already call createOffer, createAnswer or accept.
     */
    final void initializeComplete(Link link)
    {
        SingleAction<Link> callback = this._initializeCallback;
        this._initialized = true;
        if (callback != null) { callback.invoke(link); }
    }

    /**
     * Each server address loses everything from its first "?". For example
     * "stun:host:3478?transport=udp" becomes "stun:host:3478". The caller's array is changed in
     * place. A null array skips the loop, and the relay arrays and streams are stored unchanged.
     */
    public void initialize(String[] serverAddresses, String[] relayUsernames, String[] relayPasswords, String[] relayRealms, Stream[] streams, SingleAction<Link> callback)
    {
        if (serverAddresses != null)
        {
            for (int n = 0; n < ArrayExtensions.getLength(serverAddresses); n++)
            {
                String serverAddress = serverAddresses[n];
                int questionMarkIndex = fm.StringExtensions.indexOf(serverAddress, "?");
                if (questionMarkIndex > -1)
                {
                    serverAddresses[n] = fm.StringExtensions.substring(serverAddress, 0, questionMarkIndex);
                }
            }
        }
        super.setServerAddresses(serverAddresses);
        super.setRelayUsernames(relayUsernames);
        super.setRelayPasswords(relayPasswords);
        super.setRelayRealms(relayRealms);
        super.setStreams(streams);
        // The callback is stored before initializeInternal runs, so it is in place even if the
        // subclass completes synchronously.
        this._initializeCallback = callback;
        this.initializeInternal(new SingleAction<Link>()
        {
            @Override
            public void invoke(Link link)
            {
                initializeComplete(link);
            }
        });
    }

    /**
     * A type that is neither Private nor Relay is labelled public. The media index is shown only
     * when getSdpMediaIndex has a value.
     */
    private void logCandidate(Candidate candidate, boolean local)
    {
        CandidateType type = candidate.getType();
        boolean isPrivateCandidate = (type == null) ? type == CandidateType.Private : type.equals(CandidateType.Private);
        boolean isRelayCandidate = (type == null) ? type == CandidateType.Relay : type.equals(CandidateType.Relay);
        String candidateTypeText;
        if (isPrivateCandidate) { candidateTypeText = " (private)"; }
        else if (isRelayCandidate) { candidateTypeText = " (relay)"; }
        else { candidateTypeText = " (public)"; }
        String streamText = "";
        if (candidate.getSdpMediaIndex().getHasValue()) { streamText = " " + IntegerExtensions.toString(candidate.getSdpMediaIndex().getValue()); }
        String candidateAtt = candidate.getSdpCandidateAttribute();
        // Removes trailing "\n" characters one at a time so the log line does not end in blank
        // lines.
        while (candidateAtt.endsWith("\n")) { candidateAtt = fm.StringExtensions.substring(candidateAtt, 0, fm.StringExtensions.getLength(candidateAtt) - 1); }
        Log.debugFormat("{0} SDP candidate{1} for stream{2}: {3}", new String[] { (local) ? "Local" : "Remote", candidateTypeText, streamText, candidateAtt });
    }

    private void logOfferAnswer(OfferAnswer offerAnswer, boolean local)
    {
        String message = offerAnswer.getSdpMessage();
        while (message.endsWith("\n")) { message = fm.StringExtensions.substring(message, 0, fm.StringExtensions.getLength(message) - 1); }
        // Gives a header such as "Local SDP offer:" followed by the SDP text on the next line.
        Log.debugFormat("{0} SDP {1}:{2}{3}", new String[] { (local) ? "Local" : "Remote", (offerAnswer.getIsOffer()) ? "offer" : "answer", "\n", message });
    }

    /**
     * The args are read before the flags are reset, and the callbacks run outside the lock.
     * Clearing both flags allows a later accept call.
     */
    final void onAcceptFailure(Exception ex)
    {
        AcceptArgs args = this._acceptArgs;
        synchronized(this._stateLock)
        {
            this.__isAccepting = false;
            this.__hasAccepted = false;
        }
        if (args != null)
        {
            this.raiseAcceptFailure(args, ex);
            this.raiseAcceptComplete(args);
        }
    }

    /**
     * When create has already succeeded, the buffered remote candidates are replayed while
     * _stateLock is held. Each candidate has its own try block, so one failure is logged and the
     * rest are still added. Only the second of create and accept to succeed sees the other flag
     * set, so the buffer is replayed once.
     */
    final void onAcceptSuccess()
    {
        AcceptArgs args = this._acceptArgs;
        synchronized(this._stateLock)
        {
            this.__isAccepting = false;
            this.__hasAccepted = true;
            if (this.getHasCreated())
            {
                for (Object earlyCandidateObj : this._earlyCandidates)
                {
                    Candidate earlyCandidate = (Candidate)earlyCandidateObj;
                    try
                    {
                        this.addRemoteCandidateInternal(earlyCandidate);
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not add early remote candidate.", ex);
                    }
                }
            }
        }
        if (args != null)
        {
            this.raiseAcceptSuccess(args);
            this.raiseAcceptComplete(args);
        }
    }

    /**
     * Any exception from closeInternal is passed on to OnComplete. hasClosed becomes true in
     * either case.
     */
    final void onCloseComplete(Exception ex)
    {
        CloseArgs args = this._closeArgs;
        synchronized(this._stateLock)
        {
            this.__isClosing = false;
            this.__hasClosed = true;
        }
        if (args != null) { this.raiseCloseComplete(args, ex); }
    }

    /**
     * Clears both flags so create can be tried again, then calls OnFailure and OnComplete outside
     * the lock.
     */
    final void onCreateFailure(Exception ex)
    {
        CreateArgs args = this._createArgs;
        synchronized (this._stateLock)
        {
            this.__isCreating = false;
            this.__hasCreated = false;
        }
        if (args != null)
        {
            this.raiseCreateFailure(args, ex);
            this.raiseCreateComplete(args);
        }
    }

    /**
     * The flags and any replay of early candidates happen under the lock. The offer/answer is then
     * marked and published to OnOfferAnswer listeners before the caller's OnSuccess and OnComplete
     * run.
     */
    final void onCreateSuccess(OfferAnswer offerAnswer)
    {
        CreateArgs args = this._createArgs;
        synchronized(this._stateLock)
        {
            this.__isCreating = false;
            this.__hasCreated = true;
            // The early candidates are replayed only when accept has already succeeded; otherwise
            // onAcceptSuccess replays them later. As in the accept path, each candidate is added
            // inside its own try block, so one failure is logged and the rest still go through.
            if (getHasAccepted())
            {
                for (Object earlyCandidateObj : this._earlyCandidates)
                {
                    Candidate earlyCandidate = (Candidate)earlyCandidateObj;
                    try
                    {
                        this.addRemoteCandidateInternal(earlyCandidate);
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not add early remote candidate.", ex);
                    }
                }
            }
        }
        // createOffer stores controlling as true, so its result is marked as an offer;
        // createAnswer's result is marked as an answer. The tie breaker goes with it to the peer.
        offerAnswer.setIsOffer(this.getControlling());
        offerAnswer.setTieBreaker(this.getTieBreaker());
        this.raiseOfferAnswer(offerAnswer);
        if (args != null)
        {
            this.raiseCreateSuccess(args, offerAnswer);
            this.raiseCreateComplete(args);
        }
    }

    /**
     * Recovers the caller's SendSCTPArgs, which sendSCTP stored under this dynamic key, and
     * reports the failure with this link and its conference.
     */
    final void onSendSCTPFailure(SendSCTPFailureArgs unwrappedArgs)
    {
        // The key string must match the one written in sendSCTP.
        SendSCTPArgs wrappedArgs = (SendSCTPArgs)Global.tryCast(unwrappedArgs.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class);
        wrappedArgs.raiseFailure(this.getConference(), (Link)this, unwrappedArgs.getException());
    }

    final void onSendSCTPSuccess(SendSCTPSuccessArgs unwrappedArgs)
    {
        // The same key lookup as the failure path, but it reports success, which carries no
        // exception.
        SendSCTPArgs wrappedArgs = (SendSCTPArgs)Global.tryCast(unwrappedArgs.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class);
        wrappedArgs.raiseSuccess(this.getConference(), (Link)this);
    }

    /**
     * Each caller-callback raiser does nothing when its callback is null. Otherwise it builds
     * fresh args that carry this link and the caller's dynamic properties. Exceptions thrown by
     * the callback are not caught here.
     */
    private void raiseAcceptComplete(AcceptArgs args)
    {
        if (args.getOnComplete() != null)
        {
            AcceptCompleteArgs wrappedArgs = new AcceptCompleteArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setOfferAnswer(args.getOfferAnswer());
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            args.getOnComplete().invoke(wrappedArgs);
        }
    }

    private void raiseAcceptFailure(AcceptArgs args, Exception ex)
    {
        if (args.getOnFailure() != null)
        {
            AcceptFailureArgs wrappedArgs = new AcceptFailureArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setOfferAnswer(args.getOfferAnswer());
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            wrappedArgs.setException(ex);
            args.getOnFailure().invoke(wrappedArgs);
        }
    }

    private void raiseAcceptSuccess(AcceptArgs args)
    {
        if (args.getOnSuccess() != null)
        {
            AcceptSuccessArgs wrappedArgs = new AcceptSuccessArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setOfferAnswer(args.getOfferAnswer());
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            args.getOnSuccess().invoke(wrappedArgs);
        }
    }

    /**
     * Marks the server as reached for any public or relay candidate, even one that is suppressed.
     * A candidate is raised only if its type is not suppressed, and it is cached and logged only
     * when an OnCandidate listener exists. Example: with SuppressRelayCandidates on, a relay
     * candidate sets __reachedServer but is neither cached nor raised.
     */
    void raiseCandidate(Candidate candidate)
    {
        CandidateType type = candidate.getType();
        boolean isPrivateCandidate = (type == null) ? type == CandidateType.Private : type.equals(CandidateType.Private);
        boolean isPublicCandidate = (type == null) ? type == CandidateType.Public : type.equals(CandidateType.Public);
        boolean isRelayCandidate = (type == null) ? type == CandidateType.Relay : type.equals(CandidateType.Relay);
        this.__reachedServer = __reachedServer || isPublicCandidate || isRelayCandidate;
        if ((isPrivateCandidate && !super.getSuppressPrivateCandidates()) || (isPublicCandidate && !super.getSuppressPublicCandidates()) || (isRelayCandidate && !super.getSuppressRelayCandidates()))
        {
            LinkCandidateArgs wrappedArgs = new LinkCandidateArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setConference(this.getConference());
            wrappedArgs.setCandidate(candidate);
            wrappedArgs.setDynamicProperties(super.getDynamicProperties());
            SingleAction<LinkCandidateArgs> wrappedDelegate = this._onCandidate;
            if (wrappedDelegate != null)
            {
                this.cacheLocalCandidate(candidate);
                if (Log.getIsDebugEnabled()) { this.logCandidate(candidate, true); }
                try
                {
                    wrappedDelegate.invoke(wrappedArgs);
                }
                catch (Exception ex)
                {
                    if (!this.raiseUnhandledException(ex))
                    {
                        AsyncException.asyncThrow(ex, "Link -> OnCandidate");
                    }
                }
            }
        }
    }

    /**
     * The reason comes from the caller's CloseArgs. The exception is the one from closeInternal,
     * or the one caught in close.
     */
    private void raiseCloseComplete(CloseArgs args, Exception ex)
    {
        if (args.getOnComplete() != null)
        {
            CloseCompleteArgs wrappedArgs = new CloseCompleteArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            wrappedArgs.setReason(args.getReason());
            wrappedArgs.setException(ex);
            args.getOnComplete().invoke(wrappedArgs);
        }
    }

    /**
     * Unlike the accept raisers, create completion args carry no offer/answer. Only
     * raiseCreateSuccess passes the created offer/answer on.
     */
    private void raiseCreateComplete(CreateArgs args)
    {
        if (args.getOnComplete() != null)
        {
            CreateCompleteArgs wrappedArgs = new CreateCompleteArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            args.getOnComplete().invoke(wrappedArgs);
        }
    }

    private void raiseCreateFailure(CreateArgs args, Exception ex)
    {
        if (args.getOnFailure() != null)
        {
            CreateFailureArgs wrappedArgs = new CreateFailureArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            wrappedArgs.setException(ex);
            args.getOnFailure().invoke(wrappedArgs);
        }
    }

    private void raiseCreateSuccess(CreateArgs args, OfferAnswer offerAnswer)
    {
        if (args.getOnSuccess() != null)
        {
            CreateSuccessArgs wrappedArgs = new CreateSuccessArgs();
            wrappedArgs.setLink((Link)this);
            wrappedArgs.setDynamicProperties(args.getDynamicProperties());
            wrappedArgs.setOfferAnswer(offerAnswer);
            args.getOnSuccess().invoke(wrappedArgs);
        }
    }

    /**
     * Runs at most once per instance; a later call returns as soon as the guard flag is set.
     * hasOpened and wasUp are left unchanged. Each stream is told before the link's OnDown
     * listeners.
     */
    void raiseDown(Exception ex, String reason, boolean deadStreamDetected, boolean relayFailureDetected)
    {
        synchronized(this._raisedDownLock)
        {
            if (this._raisedDown) { return; }
            this._raisedDown = true;
        }
        synchronized(this._stateLock)
        {
            this.__isOpening = false;
            this.__isOpened = false;
        }
        LinkDownArgs wrappedArgs = new LinkDownArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setException(ex);
        wrappedArgs.setReason(reason);
        wrappedArgs.setDeadStreamDetected(deadStreamDetected);
        wrappedArgs.setRelayFailureDetected(relayFailureDetected);
        wrappedArgs.setDynamicProperties(super.getDynamicProperties());
        // typeIndex is a stream's position among streams of the same type, and n is its overall
        // position. Example: streams [Audio, Video, Audio] give typeIndex 0, 0, 1 with n 0, 1, 2.
        // A type outside the five listed gets 0 and moves no counter.
        int typeIndex;
        int audioIndex = 0;
        int videoIndex = 0;
        int textIndex = 0;
        int dataIndex = 0;
        int messageIndex = 0;
        for (int n = 0; n < super.getStreams().length; n++)
        {
            Stream stream = super.getStreams()[n];
            if (stream.getType() == StreamType.Audio) { typeIndex = audioIndex++; }
            else if (stream.getType() == StreamType.Video) { typeIndex = videoIndex++; }
            else if (stream.getType() == StreamType.Text) { typeIndex = textIndex++; }
            else if (stream.getType() == StreamType.Application) { typeIndex = dataIndex++; }
            else if (stream.getType() == StreamType.Message) { typeIndex = messageIndex++; }
            else { typeIndex = 0; }
            stream.raiseDown(wrappedArgs, typeIndex, n);
        }
        SingleAction<LinkDownArgs> wrappedDelegate = this._onDown;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
            }
            catch (Exception ex2)
            {
                if (!this.raiseUnhandledException(ex2))
                {
                    AsyncException.asyncThrow(ex2, "Link -> OnDown");
                }
            }
        }
    }

    private Object _raisedDownLock = new Object();
    private boolean _raisedDown;

    /**
     * Runs at most once, guarded like raiseDown. It marks the link as opening, then tells each
     * stream and after that the OnInit listeners, passing on whether this side initiated.
     */
    void raiseInit(boolean initiator)
    {
        synchronized(this._raisedInitLock)
        {
            if (this._raisedInit) { return; }
            this._raisedInit = true;
        }
        synchronized(this._stateLock)
        {
            this.__isOpening = true;
        }
        LinkInitArgs wrappedArgs = new LinkInitArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setInitiator(initiator);
        wrappedArgs.setDynamicProperties(super.getDynamicProperties());
        int typeIndex;
        int audioIndex = 0;
        int videoIndex = 0;
        int textIndex = 0;
        int dataIndex = 0;
        int messageIndex = 0;
        for (int n = 0; n < super.getStreams().length; n++)
        {
            Stream stream = super.getStreams()[n];
            if (stream.getType() == StreamType.Audio) { typeIndex = audioIndex++; }
            else if (stream.getType() == StreamType.Video) { typeIndex = videoIndex++; }
            else if (stream.getType() == StreamType.Text) { typeIndex = textIndex++; }
            else if (stream.getType() == StreamType.Application) { typeIndex = dataIndex++; }
            else if (stream.getType() == StreamType.Message) { typeIndex = messageIndex++; }
            else { typeIndex = 0; }
            stream.raiseInit(wrappedArgs, typeIndex, n);
        }
        SingleAction<LinkInitArgs> wrappedDelegate = this._onInit;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
            }
            catch (Exception ex2)
            {
                if (!this.raiseUnhandledException(ex2))
                {
                    AsyncException.asyncThrow(ex2, "Link -> OnInit");
                }
            }
        }
    }

    private Object _raisedInitLock = new Object();
    private boolean _raisedInit;

    /**
     * The local offer/answer is recorded before the SDP is scanned for "typ srflx" and "typ relay"
     * substrings. The debug log runs only when a listener is present and returns without throwing.
     */
    void raiseOfferAnswer(OfferAnswer offerAnswer)
    {
        this.__localOfferAnswer = offerAnswer;
        boolean hasServerReflexiveCandidate = (fm.StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ srflx") > -1);
        boolean hasRelayCandidate = (fm.StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ relay") > -1);
        this.__reachedServer = __reachedServer || hasServerReflexiveCandidate || hasRelayCandidate;
        LinkOfferAnswerArgs wrappedArgs = new LinkOfferAnswerArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setOfferAnswer(offerAnswer);
        wrappedArgs.setDynamicProperties(this.getDynamicProperties());
        SingleAction<LinkOfferAnswerArgs> wrappedDelegate = this._onOfferAnswer;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
                if (Log.getIsDebugEnabled()) { this.logOfferAnswer(offerAnswer, true); }
            }
            catch (Exception ex)
            {
                if (!this.raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnOfferAnswer");
                }
            }
        }
    }

    /**
     * Passes every received RTCP batch to OnReceiveRTCP without filtering, together with the
     * stream and its index. The RTP and SCTP raisers below work the same way.
     */
    void raiseReceiveRTCP(RTCPPacket[] packets, Stream stream, int streamIndex)
    {
        LinkReceiveRTCPArgs wrappedArgs = new LinkReceiveRTCPArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setPackets(packets);
        wrappedArgs.setStream(stream);
        wrappedArgs.setStreamIndex(streamIndex);
        wrappedArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkReceiveRTCPArgs> wrappedDelegate = this._onReceiveRTCP;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
            }
            catch (Exception ex)
            {
                if (!this.raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveRTCP");
                }
            }
        }
    }

    void raiseReceiveRTP(RTPPacket packet, Stream stream, int streamIndex, StreamFormat streamFormat)
    {
        LinkReceiveRTPArgs wrappedArgs = new LinkReceiveRTPArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setPacket(packet);
        wrappedArgs.setStream(stream);
        wrappedArgs.setStreamIndex(streamIndex);
        wrappedArgs.setStreamFormat(streamFormat);
        wrappedArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkReceiveRTPArgs> wrappedDelegate = this._onReceiveRTP;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
            }
            catch (Exception ex)
            {
                if (!this.raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveRTP");
                }
            }
        }
    }

    void raiseReceiveSCTP(SCTPMessage sctpMessage, int channel, Stream stream, int streamIndex)
    {
        LinkReceiveSCTPArgs wrappedArgs = new LinkReceiveSCTPArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setMessage(sctpMessage);
        wrappedArgs.setChannelIndex(channel);
        wrappedArgs.setStream(stream);
        wrappedArgs.setStreamIndex(streamIndex);
        wrappedArgs.setDynamicProperties(super.getDynamicProperties());
        SingleAction<LinkReceiveSCTPArgs> wrappedDelegate = this._onReceiveSCTP;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
            }
            catch (Exception ex)
            {
                if (!this.raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveSCTP");
                }
            }
        }
    }

    /**
     * Returns the Handled flag the listener set, or false when no listener exists. If the listener
     * throws, that exception is thrown asynchronously and the flag is still read, so a caller that
     * gets false throws the original exception asynchronously as well.
     */
    boolean raiseUnhandledException(Exception ex)
    {
        SingleAction<UnhandledExceptionArgs> wrappedDelegate = this._onUnhandledException;
        if (wrappedDelegate != null)
        {
            UnhandledExceptionArgs unhandledExceptionArgs = new UnhandledExceptionArgs();
            unhandledExceptionArgs.setException(ex);
            try
            {
                wrappedDelegate.invoke(unhandledExceptionArgs);
            }
            catch (Exception ex2)
            {
                AsyncException.asyncThrow(ex2, "Link -> OnUnhandledException");
            }
            return unhandledExceptionArgs.getHandled();
        }
        return false;
    }

    /**
     * Runs at most once. It sets the open flags under the lock, then hands the negotiated streams
     * to each stream and after that to the OnUp listeners.
     */
    void raiseUp()
    {
        synchronized(this._raisedUpLock)
        {
            if (this._raisedUp) { return; }
            this._raisedUp = true;
        }
        synchronized(this._stateLock)
        {
            this.__isOpening = false;
            this.__isOpened = true;
            this.__hasOpened = true;
        }
        LinkUpArgs wrappedArgs = new LinkUpArgs();
        wrappedArgs.setLink((Link)this);
        wrappedArgs.setConference(this.getConference());
        wrappedArgs.setNegotiatedStreams(this.getNegotiatedStreams());
        wrappedArgs.setDynamicProperties(super.getDynamicProperties());
        // Set before the stream and listener callbacks, so any of them that reads getWasUp sees
        // true.
        this.__wasUp = true;
        int typeIndex;
        int audioIndex = 0;
        int videoIndex = 0;
        int textIndex = 0;
        int dataIndex = 0;
        int messageIndex = 0;
        for (int n = 0; n < super.getStreams().length; n++)
        {
            Stream stream = super.getStreams()[n];
            if (stream.getType() == StreamType.Audio) { typeIndex = audioIndex++; }
            else if (stream.getType() == StreamType.Video) { typeIndex = videoIndex++; }
            else if (stream.getType() == StreamType.Text) { typeIndex = textIndex++; }
            else if (stream.getType() == StreamType.Application) { typeIndex = dataIndex++; }
            else if (stream.getType() == StreamType.Message) { typeIndex = messageIndex++; }
            else { typeIndex = 0; }
            stream.raiseUp(wrappedArgs, typeIndex, n);
        }
        SingleAction<LinkUpArgs> wrappedDelegate = this._onUp;
        if (wrappedDelegate != null)
        {
            try
            {
                wrappedDelegate.invoke(wrappedArgs);
            }
            catch (Exception ex)
            {
                if (!this.raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnUp");
                }
            }
        }
    }

    private Object _raisedUpLock = new Object();
    private boolean _raisedUp;

    /**
     * Wraps the single packet in a one-element array; a null packet becomes an array holding null.
     */
    public int sendRTCP(Stream stream, RTCPPacket packet)
    {
        return this.sendRTCP(stream, new RTCPPacket[] { packet });
    }

    /**
     * Returns -1 without sending when the link is not open or the stream is null. A null packet
     * array is rejected only when the link is open. Otherwise the subclass's return value is
     * passed back unchanged.
     */
    public int sendRTCP(Stream stream, RTCPPacket[] packets)
    {
        if (this.getIsOpened())
        {
            if (packets == null) { throw sneakyThrow(new Exception("Packets cannot be null.")); }
            int streamIndex = 0;
            if (stream != null)
            {
                // The stream index is the position of the first entry equal to the given stream.
                for (Stream currentStream : super.getStreams())
                {
                    if ((currentStream == null) ? currentStream == stream : currentStream.equals(stream)) { break; }
                    streamIndex++;
                }
                return this.sendRTCPInternal(packets, streamIndex);
            }
        }
        return -1;
    }

    /**
     * Finds the stream's position, takes the negotiated stream at that same position, and maps the
     * format to its negotiated match to get the payload type. Returns -1 when the link is not
     * open, stream or format is null, the position is outside the negotiated streams, or no format
     * matches.
     */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet)
    {
        if (this.getIsOpened())
        {
            if (packet == null) { throw sneakyThrow(new Exception("Packet cannot be null.")); }
            int streamIndex = 0;
            if (stream != null)
            {
                for (Stream currentStream : super.getStreams())
                {
                    if ((currentStream == null) ? currentStream == stream : currentStream.equals(stream)) { break; }
                    streamIndex++;
                }
                Stream[] negotiatedStreams = this.getNegotiatedStreams();
                if (negotiatedStreams != null && streamIndex < negotiatedStreams.length)
                {
                    Stream negotiatedStream = negotiatedStreams[streamIndex];
                    if (negotiatedStream != null && format != null)
                    {
                        StreamFormat negotiatedFormat = format.getMatchingNegotiatedFormat(negotiatedStream.getFormats());
                        if (negotiatedFormat != null)
                        {
                            int payloadType = negotiatedFormat.getPayloadType();
                            // Payload types must lie in 0..127, excluding 72..76. For example 96
                            // is sent, while 73 and 128 throw.
                            if (payloadType > 127) { throw sneakyThrow(new Exception("Payload types greater than 127 are not allowed.")); }
                            if (payloadType < 0) { throw sneakyThrow(new Exception("Payload types less than 0 are not allowed.")); }
                            if (payloadType >= 72 && payloadType <= 76) { throw sneakyThrow(new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.")); }
                            return this.sendRTPInternal(packet, payloadType, streamIndex);
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Every failure, including the checks below, is reported through args' failure callback and
     * never thrown. The message goes to the subclass in a new SendSCTPArgs whose callbacks lead
     * back to the caller's args with this link filled in.
     */
    @SuppressWarnings("unchecked")
    public void sendSCTP(SendSCTPArgs args)
    {
        try
        {
            if (!this.getIsOpened()) { throw new Exception("Link is not open."); }
            if (args.getMessage() == null) { throw new Exception("Message cannot be null."); }
            if (args.getStream() == null) { throw new Exception("Stream cannot be null."); }
            int streamIndex = 0;
            for (Stream currentStream : super.getStreams())
            {
                if ((currentStream == null) ? currentStream == args.getStream() : currentStream.equals(args.getStream())) { break; }
                streamIndex++;
            }
            // 4294967295 is the largest unsigned 32-bit value, so the payload type must fit in 32
            // bits.
            if (args.getMessage().getPayloadType() > 4294967295L) { throw new Exception(fm.StringExtensions.format("Payload types greater than {0} are not allowed.", LongExtensions.toString(4294967295L))); }
            if (args.getMessage().getPayloadType() < 0) { throw new Exception("Payload types less than 0 are not allowed."); }
            // The link is left null in the inner args; onSendSCTPSuccess and onSendSCTPFailure
            // supply this link when they raise the caller's callbacks.
            SendSCTPArgs unwrappedArgs = new SendSCTPArgs((Link)null, args.getChannelIndex(), args.getMessage());
            unwrappedArgs.setOnSuccess(new SingleAction<SendSCTPSuccessArgs>()
            {
                @Override
                public void invoke(SendSCTPSuccessArgs unwrappedArgs)
                {
                    // The try keeps any exception raised by the caller's callbacks from reaching
                    // the subclass's send path.
                    try
                    {
                        onSendSCTPSuccess(unwrappedArgs);
                    }
                    catch (Exception ex)
                    {
                        // exceptions from user callbacks are ignored
                    }
                }
            });
            unwrappedArgs.setOnFailure(new SingleAction<SendSCTPFailureArgs>()
            {
                @Override
                public void invoke(SendSCTPFailureArgs unwrappedArgs)
                {
                    try
                    {
                        onSendSCTPFailure(unwrappedArgs);
                    }
                    catch (Exception ex)
                    {
                        // exceptions from user callbacks are ignored
                    }
                }
            });
            // Stores the caller's args so the success and failure hooks can find them again by
            // this key.
            unwrappedArgs.setDynamicValue("fm.icelink.baselink.sendSCTPArgs", (SendSCTPArgs)args);
            this.sendSCTPInternal(unwrappedArgs, streamIndex);
        }
        catch (Exception ex)
        {
            args.raiseFailure(this.getConference(), (Link)this, ex);
        }
    }

    /**
     * Package-private setter; this class only reads the conference, to fill event args.
     */
    public Conference getConference(){ return _conference; }
    void setConference(Conference value){ _conference = value; }
    private Conference _conference;

    /**
     * onSuccess leads to onAcceptSuccess and onFailure to onAcceptFailure. A synchronous throw is
     * instead caught in accept.
     */
    abstract void acceptInternal(AcceptArgs args, EmptyAction onSuccess, SingleAction<Exception> onFailure);

    /**
     * Called only after both create and accept have succeeded, either directly from
     * addRemoteCandidate or during a replay under _stateLock.
     */
    abstract void addRemoteCandidateInternal(Candidate candidate);

    abstract void closeInternal(CloseArgs args, SingleAction<Exception> onComplete);

    /**
     * controlling matches getControlling. onSuccess receives the new offer/answer, which
     * onCreateSuccess then marks and publishes.
     */
    abstract void createInternal(CreateArgs args, boolean controlling, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure);

    abstract void initializeInternal(SingleAction<Link> callback);

    /**
     * Its return value is passed back by sendRTCP as is.
     */
    abstract int sendRTCPInternal(RTCPPacket[] packets, int streamIndex);

    /**
     * payloadType has already passed the range and reserved-value checks in sendRTP.
     */
    abstract int sendRTPInternal(RTPPacket packet, int payloadType, int streamIndex);

    /**
     * Receives the inner args, whose dynamic value links back to the caller's args.
     */
    abstract void sendSCTPInternal(SendSCTPArgs args, int streamIndex);

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Java erases the cast to T, so the original Throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T)thrown;
    }

    /**
     * Remote candidates held until both create and accept succeed. Guarded by _stateLock.
     */
    private ArrayList _earlyCandidates = new ArrayList();

    /**
     * Guards the create, accept, close and open flags and the early-candidate buffer.
     */
    private Object _stateLock = new Object();
    private SingleAction<Link> _initializeCallback;
    private boolean _initialized;
    /**
     * The args from the first accepted create, accept and close calls. The completion hooks read
     * them to reach the caller's callbacks.
     */
    private CreateArgs _createArgs;
    private AcceptArgs _acceptArgs;
    private CloseArgs _closeArgs;
}
