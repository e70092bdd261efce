package fm.icelink;

import fm.Delegate;
import fm.DoubleAction;
import fm.IntegerMap;
import fm.LockedRandomizer;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/** 
 * Represents a high-level logical connection to one or more peers.
 */
public class Conference extends BaseConference
{
    /**
     * Creates and initializes a new instance of the Conference object, with the specified ICE server address and port, and one stream.
     * @param serverAddress The ICE server address.
     * @param iceServerPort  The ICE server port.
     * @param stream
     */
    public Conference(String serverAddress, int iceServerPort, Stream stream)
    {
        // Joins host and port as "host:port", for example "example.org" and 3478 become
        // "example.org:3478".
        this(new String[] { 
            fm.StringExtensions.format("{0}:{1}", serverAddress, fm.IntegerExtensions.toString(Integer.valueOf(iceServerPort))) }, 
            new Stream[] { stream });
    }

    /**
     * Creates and initializes a new instance of the Conference object, with the specified STUN/TURN server addresses and one stream.
     * @param serverAddresses The STUN/TURN server addresses.
     * @param stream
     */
    public Conference(String[] serverAddresses, Stream stream)
    {
        this(serverAddresses, new Stream[] { stream });
    }

    /**
     * Creates and initializes a new instance of the Conference object, with the specified STUN/TURN server addresses and streams.
     * @param serverAddresses The STUN/TURN server addresses.
     * @param streams
     */
    public Conference(String[] serverAddresses, Stream[] streams)
    {
        super();

        // save variables
        this.setServerAddresses(serverAddresses);

        // order the streams: audio first, then video, then the rest
        ArrayList<Stream> tempStreams = new ArrayList<Stream>();
        // Streams are reordered so audio comes first, then video, then all other types, keeping
        // the given order within each group. For example, [data, video, audio] becomes [audio,
        // video, data]. The null checks make a null type fall through to the last loop.
        for (StreamType streamType : new StreamType[] { StreamType.Audio, StreamType.Video })
        {
            for (Stream stream : streams)
            {
                StreamType type = stream.getType();
                if (type == null ? type == streamType : type.equals(streamType))
                {
                    tempStreams.add(stream);
                }
            }
        }
        for (Stream stream : streams)
        {
            StreamType type = stream.getType();
            if ((type == null ? type != StreamType.Audio : !type.equals(StreamType.Audio)) &&
                (type == null ? type != StreamType.Video : !type.equals(StreamType.Video)))
            {
                tempStreams.add(stream);
            }
        }
        streams = tempStreams.toArray(new Stream[0]);

        // save variables
        this.setStreams(streams);

        // default values
        this.setTimeout(30000);

        // Handlers are created once and kept in fields so the same instances can be removed again
        // in detachEvents and detachSignalEvents. Each one swallows exceptions so that a failure
        // in processing does not propagate into the link or signal provider.
        _onLinkCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            public void invoke(LinkCandidateArgs e) {
                try {
                    Conference.this.processOnLinkCandidate(e);
                } catch (Exception $ee) {}
            }
        };
        _onLinkUpEvent = new SingleAction<LinkUpArgs>() {
            public void invoke(LinkUpArgs e) {
                try {
                    Conference.this.processOnLinkUp(e);
                } catch (Exception $ee) {}
            }
        };
        _onLinkDownEvent = new SingleAction<LinkDownArgs>() {
            public void invoke(LinkDownArgs e) {
                try {
                    Conference.this.processOnLinkDown(e);
                } catch (Exception $ee) {}
            }
        };
        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    Conference.this.processOnLinkReceiveRTP(e);
                } catch (Exception $ee) {}
            }
        };
        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    Conference.this.processOnLinkReceiveRTCP(e);
                } catch (Exception $ee) {}
            }
        };
        _onLinkReceiveSCTPEvent = new SingleAction<LinkReceiveSCTPArgs>() {
            public void invoke(LinkReceiveSCTPArgs e) {
                try {
                    Conference.this.processOnLinkReceiveSCTP(e);
                } catch (Exception $ee) {}
            }
        };
        _receivedOfferAnswerEvent = new SingleAction<ReceiveOfferAnswerArgs>() {
            public void invoke(ReceiveOfferAnswerArgs e) {
                try {
                    Conference.this.processReceivedOfferAnswer(e);
                } catch (Exception $ee) {}
            }
        };
        _receivedCandidateEvent = new SingleAction<ReceiveCandidateArgs>() {
            public void invoke(ReceiveCandidateArgs e) {
                try {
                    Conference.this.processReceivedCandidate(e);
                } catch (Exception $ee) {}
            }
        };
    }

    /**
     * Creates and initializes a new instance of the Conference object, with no ICE server address and one stream.
     * @param stream
     */
    public Conference(Stream stream)
    {
        // An empty address array, not null, so cacheLink still builds per-link arrays of length
        // zero.
        this(new String[0], new Stream[] { stream });
    }

    /**
     * Creates and initializes a new instance of the Conference object, with no ICE server address and streams.
     * @param streams
     */
    public Conference(Stream[] streams)
    {
        this(new String[0], streams);
    }

    /**
     * Creates and initializes a new instance of the Conference object, with the specified server address and one stream.
     * @param serverAddress The server address.
     * @param stream
     */
    public Conference(String serverAddress, Stream stream)
    {
        this(new String[] { serverAddress }, new Stream[] { stream });
    }

    /**
     * Creates and initializes a new instance of the Conference object, with the specified server address and streams.
     * @param serverAddress The server address.
     * @param streams
     */
    public Conference(String serverAddress, Stream[] streams)
    {
        this(new String[] { serverAddress }, streams);
    }

    /**
     * Creates and initializes a new instance of the Conference object, with the specified server address and port, and streams.
     * @param address The server address.
     * @param port The server port.
     * @param streams
     */
    public Conference(String address, int port, Stream[] streams)
    {
        // Builds a single "address:port" entry the same way as the ICE server constructor.
        this(new String[] { 
            fm.StringExtensions.format("{0}:{1}", address, fm.IntegerExtensions.toString(Integer.valueOf(port))) }, 
            streams);
    }

    /**
     * Accepts the remote offer or answer on the link. A failure drops the link for that peer.
     * onSuccess may be null, as it is for answers.
     */
    private void accept(final Link link, final OfferAnswer offer, SingleAction onSuccess)
    {
        // accept the offer
        AcceptArgs args = new AcceptArgs(offer);
        args.setOnSuccess(onSuccess);
        args.setOnFailure(new SingleAction<AcceptFailureArgs>() {
            public void invoke(AcceptFailureArgs e) {
                try {
                    Conference.this.onAcceptFailure(e);
                } catch (Exception $ee) {}
            }
        });
        link.accept(args);
    }

    /**
     * Adds a handler for the OnLinkCandidate event.
     * @param handler
     */
    public void addOnLinkCandidate(SingleAction handler)
    {
        // Handlers are combined into a single delegate. Reading the field into a local before
        // invoking, as the raise methods do, avoids a null between the check and the call.
        _onLinkCandidate = (SingleAction<LinkCandidateArgs>)Delegate.combine(_onLinkCandidate, handler);
    }

    /**
     * Adds a handler for the OnLinkDown event.
     * @param handler
     */
    public void addOnLinkDown(SingleAction handler)
    {
        _onLinkDown = (SingleAction<LinkDownArgs>)Delegate.combine(_onLinkDown, handler);
    }

    /**
     * Adds a handler for the OnLinkInit event.
     * @param handler
     */
    public void addOnLinkInit(SingleAction handler)
    {
        _onLinkInit = (SingleAction<LinkInitArgs>)Delegate.combine(_onLinkInit, handler);
    }

    /**
     * Adds a handler for the OnLinkOfferAnswer event.
     * @param handler
     */
    public void addOnLinkOfferAnswer(SingleAction handler)
    {
        _onLinkOfferAnswer = (SingleAction<LinkOfferAnswerArgs>)Delegate.combine(_onLinkOfferAnswer, handler);
    }

    /**
     * Adds a handler for the OnLinkReceiveRTCP event.
     * @param handler
     */
    public void addOnLinkReceiveRTCP(SingleAction handler)
    {
        _onLinkReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>)Delegate.combine(_onLinkReceiveRTCP, handler);
    }

    /**
     * Adds a handler for the OnLinkReceiveRTP event.
     * @param handler
     */
    public void addOnLinkReceiveRTP(SingleAction handler)
    {
        _onLinkReceiveRTP = (SingleAction<LinkReceiveRTPArgs>)Delegate.combine(_onLinkReceiveRTP, handler);
    }

    /**
     * Adds a handler for the OnLinkReceiveSCTP event.
     * @param handler
     */
    void addOnLinkReceiveSCTP(SingleAction handler)
    {
        _onLinkReceiveSCTP = (SingleAction<LinkReceiveSCTPArgs>)Delegate.combine(_onLinkReceiveSCTP, handler);
    }

    /**
     * Adds a handler for the OnLinkUp event.
     * @param handler
     */
    public void addOnLinkUp(SingleAction handler)
    {
        _onLinkUp = (SingleAction<LinkUpArgs>)Delegate.combine(_onLinkUp, handler);
    }

    /**
     * Adds a handler for the OnUnhandledException event.
     * @param handler
     */
    public void addOnUnhandledException(SingleAction handler)
    {
        _onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, handler);
    }

    /**
     * Creates the peer's timeout timer with the link as its state and stores it by peer ID. Any
     * earlier timer stored for that peer is replaced.
     */
    private TimeoutTimer addTimeoutTimer(Link link)
    {
        // create the timeout timer
        TimeoutTimer timeoutTimer = new TimeoutTimer(
            new SingleAction<Object>() {
                public void invoke(Object state) {
                    try {
                        Conference.this.timerTimeoutCallback(state);
                    } catch (Exception $ee) {}
                }
            }, link);

        // store the timeout timer
        synchronized (_timeoutTimersLock)
        {
            fm.HashMapExtensions.getItem(_timeoutTimers).put(link.getPeerId(), timeoutTimer);
        }

        // return the timeout timer
        return timeoutTimer;
    }

    private void attachEvents(Link link)
    {
        link.addOnCandidate(_onLinkCandidateEvent);
        link.addOnUp(_onLinkUpEvent);
        link.addOnReceiveRTP(_onLinkReceiveRTPEvent);
        link.addOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        link.addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        link.addOnDown(_onLinkDownEvent);
    }

    private void attachSignalEvents()
    {
        // The field is read once into a local, so a concurrent setSignalProvider cannot change the
        // provider between the null check and the calls.
        SignalProvider signalProviderCopy = _signalProvider;
        if (signalProviderCopy != null)
        {
            signalProviderCopy.addReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProviderCopy.addReceivedCandidate(_receivedCandidateEvent);
        }
    }

    /**
     * Creates a link for the peer and runs its initialization. The callback is stored on the link
     * and invoked from onLinkInitialize, possibly on another thread. When no link can be made
     * because the limit is reached, the callback is invoked right away, after the lock is
     * released, with a null link; callers must handle null.
     */
    private void cacheLink(String peerId, Object peerState, DoubleAction onCreateCallback, Object state)
    {
        Link link = null;
        synchronized (_linksLock)
        {
            // check to see if we're already linking to this peer
            if (_links.containsKey(peerId))
            {
                // destroy the old link
                dropLink(peerId,
                         new Exception("Peer is reconnecting."),
                         "Peer is reconnecting.",
                         false,
                         false,
                         false,
                         false,
                         false,
                         true);
            }

            // do we have room for another link?
            if (getMaxLinks() <= 0 ||
                fm.HashMapExtensions.getCount(_links) < getMaxLinks())
            {
                // create link
                link = new Link();

                // store state for later
                if (peerId != null)
                {
                    link.setDynamicValue(_peerIdKey, peerId);
                }
                if (peerState != null)
                {
                    link.setDynamicValue(_peerStateKey, peerState);
                }
                // The callback is always stored, unlike the optional values. onLinkInitialize
                // reads it without a null check and removes it so it runs once per link.
                link.setDynamicValue(_callbackKey, onCreateCallback);
                if (state != null)
                {
                    link.setDynamicValue(_stateKey, state);
                }

                // transform data types
                String[] serverAddresses = null;
                String[] relayUsernames = null;
                String[] relayPasswords = null;
                String[] relayRealms = null;
                // With no server addresses configured, all four arrays stay null and are passed to
                // the link that way.
                if (super.getServerAddresses() != null)
                {
                    serverAddresses = new String[fm.ArrayExtensions.getLength(super.getServerAddresses())];
                    relayUsernames = new String[fm.ArrayExtensions.getLength(super.getServerAddresses())];
                    relayPasswords = new String[fm.ArrayExtensions.getLength(super.getServerAddresses())];
                    relayRealms = new String[fm.ArrayExtensions.getLength(super.getServerAddresses())];
                    // Index i in all four arrays describes the same server, and the shuffle below
                    // must keep that alignment.
                    for (int i = 0; i < fm.ArrayExtensions.getLength(serverAddresses); i++)
                    {
                        serverAddresses[i] = super.getServerAddresses()[i];
                        relayUsernames[i] = super.getRelayUsernames() != null && i < fm.ArrayExtensions.getLength(super.getRelayUsernames()) ? super.getRelayUsernames()[i] : "";
                        relayPasswords[i] = super.getRelayPasswords() != null && i < fm.ArrayExtensions.getLength(super.getRelayPasswords()) ? super.getRelayPasswords()[i] : "";
                        relayRealms[i] = super.getRelayRealms() != null && i < fm.ArrayExtensions.getLength(super.getRelayRealms()) ? super.getRelayRealms()[i] : "";
                    }

                    // randomize (Fisher-Yates shuffle)
                    if (getRandomizeServers() && fm.ArrayExtensions.getLength(serverAddresses) > 1)
                    {
                        // Each step picks n in 0..i inclusive and swaps the same pair in all four
                        // arrays. For 3 servers, i runs 2 then 1, picking from 3 and then 2
                        // positions, which gives each of the 6 orders equal chance.
                        for (int i = fm.ArrayExtensions.getLength(serverAddresses) - 1; i > 0; i--)
                        {
                            int n = LockedRandomizer.next(i + 1);

                            String temp = serverAddresses[i];
                            serverAddresses[i] = serverAddresses[n];
                            serverAddresses[n] = temp;

                            temp = relayUsernames[i];
                            relayUsernames[i] = relayUsernames[n];
                            relayUsernames[n] = temp;

                            temp = relayPasswords[i];
                            relayPasswords[i] = relayPasswords[n];
                            relayPasswords[n] = temp;

                            temp = relayRealms[i];
                            relayRealms[i] = relayRealms[n];
                            relayRealms[n] = temp;
                        }
                    }
                }

                // initialize the link
                link.initialize(serverAddresses, relayUsernames, relayPasswords, relayRealms,
                             super.getStreams(), new SingleAction<Link>() {
                                 public void invoke(Link initializedLink) {
                                     try {
                                         Conference.this.onLinkInitialize(initializedLink);
                                     } catch (Exception $ee) {}
                                 }
                             });

            }
        }

        // if no link was created
        if (link == null)
        {
            // invoke callback now
            onCreateCallback.invoke(link, state);
        }
    }

    /**
     * Starts the peer's timeout before creating the offer or answer, so that the whole negotiation
     * up to link up is timed. The timer is keyed by peer ID and replaces any earlier one for that
     * peer.
     */
    private void createAndSend(Link link, boolean createOffer)
    {
        // create timeout timer
        TimeoutTimer timeoutTimer = addTimeoutTimer(link);
        // A negative timeout is still passed to start(). Only the log message here shows that the
        // link will not time out.
        if (getTimeout() < 0)
        {
            fm.Log.info("Conference timeout disabled. Link will not time out.");
        }
        timeoutTimer.start(getTimeout());

        // create options
        CreateArgs args = new CreateArgs();
        args.setOnFailure(new SingleAction<CreateFailureArgs>() {
            public void invoke(CreateFailureArgs e) {
                try {
                    Conference.this.onCreateFailure(e);
                } catch (Exception $ee) {}
            }
        });
        args.setOnSuccess(new SingleAction<CreateSuccessArgs>() {
            public void invoke(CreateSuccessArgs e) {
                try {
                    Conference.this.onCreateSuccess(e);
                } catch (Exception $ee) {}
            }
        });

        // create and send offer/answer
        if (createOffer)
        {
            link.createOffer(args);
        }
        else
        {
            link.createAnswer(args);
        }

        // invoke link init
        LinkInitArgs initArgs = new LinkInitArgs();
        initArgs.setLink(link);
        initArgs.setInitiator(createOffer);
        // LinkInit is raised after create was requested. The create callbacks may run before or
        // after this, depending on the link.
        raiseLinkInit(initArgs);
    }

    private void createAndSendAnswer(Link link)
    {
        createAndSend(link, false);
    }

    private void createAndSendOffer(Link link)
    {
        createAndSend(link, true);
    }

    private void detachEvents(Link link)
    {
        link.removeOnCandidate(_onLinkCandidateEvent);
        link.removeOnUp(_onLinkUpEvent);
        link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        link.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        link.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        link.removeOnDown(_onLinkDownEvent);
    }

    private void detachSignalEvents()
    {
        SignalProvider signalProviderCopy = _signalProvider;
        if (signalProviderCopy != null)
        {
            signalProviderCopy.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProviderCopy.removeReceivedCandidate(_receivedCandidateEvent);
        }
    }

    /**
     * Stops and forgets the peer's timeout timer, then removes, closes and reports the link.
     * Returns true if the link was dropped here or is already being dropped by its timeout, and
     * false if no link and no timer exist for the peer. The six flags are copied unchanged into
     * the LinkDownArgs raised by performDropLink.
     */
    private boolean dropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles, boolean streamWentSilent, boolean relayCandidateSelectionFailure, boolean sentOfferForEstablishedLink)
    {
        boolean linkDropped;
            
        // stop the timeout timer
        TimeoutTimer timeoutTimer = getTimeoutTimer(peerId);
        if (timeoutTimer != null)
        {
            // remove timeout timer
            removeTimeoutTimer(peerId);

            // if the timer could not be stopped, the timeout already handles the link
            if (!timedOut && !timeoutTimer.stop())
            {
                linkDropped = true;
            }
            else
            {
                linkDropped = performDropLink(peerId, exception, reason, timedOut, closed, switchingRoles, streamWentSilent, relayCandidateSelectionFailure, sentOfferForEstablishedLink);
            }
        }
        else
        {
            // perform link drop
            linkDropped = performDropLink(peerId, exception, reason, timedOut, closed, switchingRoles, streamWentSilent, relayCandidateSelectionFailure, sentOfferForEstablishedLink);
        }
        
        return linkDropped;
    }

    /**
     * Gets the link for a specified peer ID.
     * @param peerId
     * @return
     */
    public Link getLink(String peerId)
    {
        synchronized (_linksLock)
        {
            fm.Holder<Link> holder = new fm.Holder<Link>(null);
            boolean linkRetrieved = fm.HashMapExtensions.tryGetValue(_links, peerId, holder);
            Link link = linkRetrieved ? (Link)holder.getValue() : null;
            return link;
        }
    }

    /**
     * Gets the links for each peer ID in this conference.
     * @return
     */
    public Link[] getLinks()
    {
        ArrayList<Link> linkList = new ArrayList<Link>();
        synchronized (_linksLock)
        {
            // The values are copied under the lock, so callers get a snapshot that later link
            // changes do not alter.
            for (Link link : (Collection<Link>)fm.HashMapExtensions.getValues(_links))
            {
                linkList.add(link);
            }
        }
        Link[] links = linkList.toArray(new Link[0]);
        return links;
    }

    /**
     * Gets the maximum number of links in this conference.
     * -1 means unlimited.
     * @return
     */
    public int getMaxLinks()
    {
        return _maxLinks;
    }

    /**
     * Gets the peer IDs associated with each link in this conference.
     * @return
     */
    public String[] getPeerIds()
    {
        ArrayList<String> peerIdList = new ArrayList<String>();
        Link[] links = getLinks();
        for (Link link : links)
        {
            peerIdList.add(link.getPeerId());
        }
        String[] peerIds = peerIdList.toArray(new String[0]);
        return peerIds;
    }

    /**
     * Gets the peer state object specified when this link was initialized.
     * Returns null if the peer had no state object specified.
     * @param peerId
     * @return
     */
    public Object getPeerState(String peerId)
    {
        Link link = getLink(peerId);
        return link == null ? null : link.getPeerState();
    }

    /**
     * Gets the peer states object specified when each link was initialized.
     * Returns null for each peer state object is no state object was specified.
     * @return
     */
    public HashMap getPeerStates()
    {
        HashMap peerStates = new HashMap();
        for (Link link : getLinks())
        {
            fm.HashMapExtensions.getItem(peerStates).put(link.getPeerId(), link.getPeerState());
        }
        return peerStates;
    }

    /**
     * Gets a value indicating whether ICE servers provided in this link configuration should be randomized.
     * Useful when load-balancing the ICE servers.
     * @return
     */
    public boolean getRandomizeServers()
    {
        return _randomizeServers;
    }

    /**
     * Gets the signal provider (see SignalProvider).
     * @return
     */
    public SignalProvider getSignalProvider()
    {
        return _signalProvider;
    }

    /**
     * Gets the timeout in ms, after which link attempts to this peer will be aborted if they are still in progress.
     * Defaults to 30000 ms. Any negative integer means no timeout.
     * @return
     */
    public int getTimeout()
    {
        return _timeout;
    }

    private TimeoutTimer getTimeoutTimer(String peerId)
    {
        synchronized (_timeoutTimersLock)
        {
            fm.Holder<TimeoutTimer> holder = new fm.Holder<TimeoutTimer>(null);
            boolean timeoutTimerRetrieved = fm.HashMapExtensions.tryGetValue(_timeoutTimers, peerId, holder);
            TimeoutTimer link = timeoutTimerRetrieved ? (TimeoutTimer)holder.getValue() : null;
            return link;
        }
    }

    /**
     * Returns true if there is a link to a specified peer, or false otherwise.
     * @param peerId
     * @return
     */
    public boolean isLinked(String peerId)
    {
        return getLink(peerId) != null;
    }

    /**
     * Negotiates a peer connection to a specified peer.
     * To enable the caller to distinguish between multiple peers/transports, peers are uniquely identified by peer ID.
     * An automatic link attempt times out after 30 seconds by default. Use the SetTimeout method to restrict or expand this time limit.
     * @param peerId
     */
    public void link(String peerId)
    {
        link(peerId, null);
    }

    /**
     * Negotiates a peer connection to a specified peer.
     * To enable the caller to distinguish between multiple peers/transports, peers are uniquely identified by peer ID.
     * An automatic link attempt times out after 30 seconds by default. Use the SetTimeout method to restrict or expand this time limit
     * @param peerId
     * @param peerState
     */
    public void link(String peerId, Object peerState)
    {
        cacheLink(peerId, peerState, new DoubleAction<Link, Object>() {
            public void invoke(Link link, Object state) {
                try {
                    Conference.this.linkCacheLinkCallback(link, state);
                } catch (Exception $ee) {}
            }
        }, null);
    }

    /**
     * A null link means the limit was reached and no offer is sent.
     */
    final void linkCacheLinkCallback(Link link, Object offerAnswer)
    {
        if (link != null)
        {
            // send the offer right away (non-bundle)
            createAndSendOffer(link);
        }
    }

    final void onAcceptFailure(AcceptFailureArgs e)
    {
        dropLink(e.getLink().getPeerId(), e.getException(), null, false, false, false, false, false, false);
    }

    final void onCreateFailure(CreateFailureArgs e)
    {
        dropLink(e.getLink().getPeerId(), e.getException(), null, false, false, false, false, false, false);
    }

    /**
     * Errors from signalling or handlers are logged instead of dropping the link, so the link's
     * timeout still governs it.
     */
    final void onCreateSuccess(CreateSuccessArgs e)
    {
        try
        {
            raiseLinkOfferAnswer(e.getLink(), e.getOfferAnswer());
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not raise created offer/answer.", ex);
        }
    }

    /**
     * Runs when the link finishes initializing. It moves the values stored by cacheLink onto the
     * link, registers it in _links, and then replays any candidates that arrived before the link
     * existed. The link must be in _links before the replay, because receiveCandidate looks the
     * link up by peer ID and would otherwise cache the candidates again.
     */
    final void onLinkInitialize(Link link)
    {
        String peerId = (String)fm.Global.tryCast(link.getDynamicValue(_peerIdKey), String.class);
        Object peerState = link.getDynamicValue(_peerStateKey);
        DoubleAction createCallback = (DoubleAction)link.getDynamicValue(_callbackKey);
        link.unsetDynamicValue(_callbackKey);
        Object state = link.getDynamicValue(_stateKey);
        link.setPeerId(peerId);
        link.setPeerState(peerState);

        // associate the conference
        link.setConference(this);

        // copy properties to new link
        link.copyFrom((BaseConference)this);

        // attach events
        attachEvents(link);

        // add link
        synchronized (_linksLock)
        {
            fm.HashMapExtensions.getItem(_links).put(link.getPeerId(), link);
        }

        // check for early candidates
        ArrayList<Candidate> candidates;
        synchronized (_earlyCandidatesLock)
        {
            fm.Holder<ArrayList<Candidate>> holder = new fm.Holder<ArrayList<Candidate>>(null);
            boolean candidatesRetrieved = fm.HashMapExtensions.tryGetValue(_earlyCandidates, link.getPeerId(), holder);
            candidates = candidatesRetrieved ? (ArrayList<Candidate>)holder.getValue() : null;
        }
        // Candidates are replayed outside _earlyCandidatesLock, and the list is removed only
        // afterwards. A candidate that arrives between the read and the removal sees the link in
        // _links and goes straight to the link, so none are lost in that window.
        if (candidates != null)
        {
            // there are early candidates; add them to the link
            for (Candidate candidate : candidates)
            {
                receiveCandidate(candidate, link.getPeerId());
            }

            // clear early candidates
            synchronized (_earlyCandidatesLock)
            {
                fm.HashMapExtensions.remove(_earlyCandidates, link.getPeerId());
            }
        }

        // invoke callback
        createCallback.invoke(link, state);
    }

    /**
     * Removes the link from the cache before detaching events and closing it, so lookups during
     * close no longer find it. Returns false when no link is cached for the peer, in which case no
     * down event is raised.
     */
    private boolean performDropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles, boolean streamWentSilent, boolean relayCandidateSelectionFailure, boolean sentOfferForEstablishedLink)
    {
        boolean linkDropped;

        // find the link
        Link link = getLink(peerId);
        if (link == null)
        {
            linkDropped = false;
        }
        else
        {
            // remove link from cache
            synchronized (_linksLock)
            {
                fm.HashMapExtensions.remove(_links, peerId);
            }

            // detach events
            detachEvents(link);

            // close the link
            if (!closed)
            {
                // Skipped when the link already closed itself, to avoid closing it twice.
                link.close(new CloseArgs(reason));
            }

            // fire down event
            LinkDownArgs linkDownArgs = new LinkDownArgs();
            linkDownArgs.setLink(link);
            linkDownArgs.setException(exception);
            linkDownArgs.setReason(reason);
            linkDownArgs.setTimedOut(timedOut);
            linkDownArgs.setIsSwitchingRoles(switchingRoles);
            linkDownArgs.setDeadStreamDetected(streamWentSilent);
            linkDownArgs.setRelayFailureDetected(relayCandidateSelectionFailure);
            linkDownArgs.setNewOfferReceived(sentOfferForEstablishedLink);
            raiseLinkDown(linkDownArgs);

            // report link dropped
            linkDropped = true;
        }
            
        return linkDropped;
    }

    final void processOnLinkCandidate(LinkCandidateArgs e)
    {
        try
        {
            raiseLinkCandidate(e);
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not raise link candidate.", ex);
        }
    }

    final void processOnLinkDown(LinkDownArgs e)
    {
        // The link reported itself down, so closed is true and performDropLink does not close it
        // again. The link's own flags are passed through to the conference's down event.
        dropLink(e.getLink().getPeerId(), e.getException(), e.getReason(), false, true, e.getIsSwitchingRoles(), e.getDeadStreamDetected(), e.getRelayFailureDetected(), e.getNewOfferReceived());
    }

    final void processOnLinkReceiveRTCP(LinkReceiveRTCPArgs e)
    {
        try
        {
            raiseLinkReceiveRTCP(e);
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not raise link-received RTCP packets.", ex);
        }
    }

    final void processOnLinkReceiveRTP(LinkReceiveRTPArgs e)
    {
        try
        {
            raiseLinkReceiveRTP(e);
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not raise link-received RTP packets.", ex);
        }
    }

    final void processOnLinkReceiveSCTP(LinkReceiveSCTPArgs e)
    {
        try
        {
            raiseLinkReceiveSCTP(e);
        }
        catch (Exception ex)
        {
            fm.Log.error("Could not raise link-received SCTP packets.", ex);
        }
    }

    /**
     * Links that reach up without a stored timer, for example after their timer was removed by a
     * drop, raise no up event here at all.
     */
    final void processOnLinkUp(LinkUpArgs e)
    {
        TimeoutTimer timeoutTimer = getTimeoutTimer(e.getLink().getPeerId());
        if (timeoutTimer != null)
        {
            // remove timeout timer and stop it
            removeTimeoutTimer(e.getLink().getPeerId());
            // stop() returning false means the timeout callback won the race and is already
            // dropping this link, so the up event is suppressed and the link is closed instead of
            // being reported as up.
            boolean linkUp = timeoutTimer.stop();

            if (linkUp)
            {
                // raise link up
                raiseLinkUp(e);
            }
            else
            {
                // link took too long. close it.
                e.getLink().close();
            }
        }
    }

    final void processReceivedCandidate(ReceiveCandidateArgs e)
    {
        receiveCandidate(e.getCandidate(), e.getPeerId());
    }

    final void processReceivedOfferAnswer(ReceiveOfferAnswerArgs e)
    {
        receiveOfferAnswer(e.getOfferAnswer(), e.getPeerId(), e.getPeerState());
    }

    private void raiseLinkCandidate(LinkCandidateArgs e)
    {
        // offload to signal provider
        if (getSignalProvider() != null)
        {
            try
            {
                // offload
                SendCandidateArgs signalArgs = new SendCandidateArgs();
                signalArgs.setCandidate(e.getCandidate());
                signalArgs.setPeerId(e.getLink().getPeerId());
                signalArgs.setPeerState(e.getLink().getPeerState());
                getSignalProvider().sendCandidate(signalArgs);
            }
            catch (Exception ex)
            {
                // The candidate is still raised to the local handlers below even when sending it
                // through the signal provider failed.
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "SignalProvider -> SendOfferAnswer");
                }
            }
        }

        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkCandidateEvent = _onLinkCandidate;
        if (linkCandidateEvent != null)
        {
            try
            {
                linkCandidateEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkCandidate");
                }
            }
        }
    }

    private void raiseLinkDown(LinkDownArgs e)
    {
        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkDownEvent = _onLinkDown;
        if (linkDownEvent != null)
        {
            try
            {
                linkDownEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkDown");
                }
            }
        }
    }

    private void raiseLinkInit(LinkInitArgs e)
    {
        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkInitEvent = _onLinkInit;
        if (linkInitEvent != null)
        {
            try
            {
                linkInitEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkInit");
                }
            }
        }
    }

    /**
     * Sends the offer or answer through the signal provider, if one is set, and then raises it to
     * local handlers. A failure in either step goes to OnUnhandledException, or is rethrown
     * asynchronously if no handler marks it handled.
     */
    private void raiseLinkOfferAnswer(Link link, OfferAnswer offerAnswer)
    {
        // offload to signal provider
        if (getSignalProvider() != null)
        {
            try
            {
                // offload
                SendOfferAnswerArgs signalArgs = new SendOfferAnswerArgs();
                signalArgs.setOfferAnswer(offerAnswer);
                signalArgs.setPeerId(link.getPeerId());
                signalArgs.setPeerState(link.getPeerState());
                getSignalProvider().sendOfferAnswer(signalArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "SignalProvider -> SendOfferAnswer");
                }
            }
        }

        // fire event
        SingleAction linkOfferAnswerEvent = _onLinkOfferAnswer;
        if (linkOfferAnswerEvent != null)
        {
            try
            {
                LinkOfferAnswerArgs e = new LinkOfferAnswerArgs();
                e.setConference(this);
                e.setLink(link);
                e.setOfferAnswer(offerAnswer);
                
                // copy properties to new link
                e.setDynamicProperties(super.getDynamicProperties());

                // process offer/answer
                linkOfferAnswerEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkOfferAnswer");
                }
            }
        }
    }

    private void raiseLinkReceiveRTCP(LinkReceiveRTCPArgs e)
    {
        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkReceiveRTCPEvent = _onLinkReceiveRTCP;
        if (linkReceiveRTCPEvent != null)
        {
            try
            {
                linkReceiveRTCPEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveRTCP");
                }
            }
        }
    }

    private void raiseLinkReceiveRTP(LinkReceiveRTPArgs e)
    {
        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkReceiveRTPEvent = _onLinkReceiveRTP;
        if (linkReceiveRTPEvent != null)
        {
            try
            {
                linkReceiveRTPEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveRTP");
                }
            }
        }
    }

    private void raiseLinkReceiveSCTP(LinkReceiveSCTPArgs e)
    {
        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkReceiveSCTPEvent = _onLinkReceiveSCTP;
        if (linkReceiveSCTPEvent != null)
        {
            try
            {
                linkReceiveSCTPEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveSCTP");
                }
            }
        }
    }

    private void raiseLinkUp(LinkUpArgs e)
    {
        // associate the conference
        e.setConference(this);

        // copy properties to new link
        e.setDynamicProperties(super.getDynamicProperties());

        // fire event
        SingleAction linkUpEvent = _onLinkUp;
        if (linkUpEvent != null)
        {
            try
            {
                linkUpEvent.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    fm.AsyncException.asyncThrow(ex, "Conference -> OnLinkUp");
                }
            }
        }
    }

    /**
     * Gives the OnUnhandledException handlers the exception. Returns true only if a handler set
     * Handled. An exception thrown by a handler is rethrown asynchronously, but the Handled value
     * is still read afterwards.
     */
    private boolean raiseUnhandledException(Exception exception)
    {
        boolean handled = false;

        // fire handler
        SingleAction unhandledExceptionEvent = _onUnhandledException;
        if (unhandledExceptionEvent != null)
        {
            UnhandledExceptionArgs e = new UnhandledExceptionArgs();
            e.setException(exception);
            try
            {
                unhandledExceptionEvent.invoke(e);
            }
            catch (Exception ex)
            {
                fm.AsyncException.asyncThrow(ex, "Conference -> OnUnhandledException");
            }
            handled = e.getHandled();
        }

        return handled;
    }

    /**
     * Adds the specified remote ICE candidate.
     * @param candidate
     * @param peerId
     */
    public void receiveCandidate(Candidate candidate, String peerId)
    {
        // get link
        Link link = getLink(peerId);
        // With no link yet, the candidate is buffered per peer ID until onLinkInitialize replays
        // it. Candidates for a peer that never links stay buffered.
        if (link == null)
        {
            synchronized (_earlyCandidatesLock)
            {
                // the link doesn't exist yet. early candidate. (non-bundle)
                fm.Holder<ArrayList<Candidate>> holder = new fm.Holder<ArrayList<Candidate>>(null);
                boolean peerIdCandidatesRetrieved = fm.HashMapExtensions.tryGetValue(_earlyCandidates, peerId, holder);
                ArrayList<Candidate> peerIdCandidates = peerIdCandidatesRetrieved ? (ArrayList<Candidate>)holder.getValue() : null;
                if (!peerIdCandidatesRetrieved)
                {
                    peerIdCandidates = new ArrayList<Candidate>();
                    fm.HashMapExtensions.getItem(_earlyCandidates).put(peerId, peerIdCandidates);
                }
                peerIdCandidates.add(candidate);
            }
            fm.Log.debug("Candidate cached for future link that does not yet exist.");
        }
        else
        {
            // use the remote candidate
            link.addRemoteCandidate(candidate);
        }
    }

    /**
     * Processes a remote offer or answer.
     * This method should be called by an alternate signal provider when an offer or answer is received from a remote peer.
     * @param offerAnswer
     * @param peerId
     * @param peerState
     */
    public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState)
    {
        // get link
        Link link = getLink(peerId);

        // make sure it matches what we have
        if (offerAnswer.getIsOffer())
        {
            if (link != null)
            {
                // An offer for a link that is already open is treated as the peer starting over.
                // The old link is dropped with the new-offer flag set, and a fresh link answers
                // the offer.
                if (link.getIsOpened())
                {
                    dropLink(peerId,
                             new Exception("Peer is offering new link."),
                             null,
                             false,
                             false,
                             false,
                             false,
                             false,
                             true);
                }
                else
                {
                    // check for glare
                    if (offerAnswer.getTieBreaker() != null &&
                        link.getTieBreaker().compareTo(offerAnswer.getTieBreaker()) > 0)
                    {
                        // ignore the offer, since the other peer will win the tie-breaker.
                        return;
                    }

                    // drop the link we're making and switch to answering.
                    dropLink(peerId,
                             new Exception("Multiple offers detected. Switching to answering role."),
                             null,
                             false,
                             false,
                             true,
                             false,
                             false,
                             false);
                }
            }

            // create a new link
            cacheLink(peerId, peerState, new DoubleAction<Link, Object>() {
                public void invoke(Link link, Object offerOrAnswer) {
                    try {
                        Conference.this.receiveOfferAnswerCacheLinkCallback(link, offerOrAnswer);
                    } catch (Exception $ee) {}
                }
            }, offerAnswer);
        }
        else
        {
            // Answers are accepted only for an existing link. No new link is made for an unmatched
            // answer.
            if (link != null)
            {
                // accept the answer
                accept(link, offerAnswer, null);
            }
            else
            {
                fm.Log.warn("Answer received, but no link exists!");
            }
        }
    }

    /**
     * Processes a remote offer or answer.
     * This method should be called by an alternate signal provider when an offer or answer is received from a remote peer.
     * @param offerAnswer
     * @param peerId
     */
    public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId)
    {
        receiveOfferAnswer(offerAnswer, peerId, null);
    }

    /**
     * The answer is created only after the remote offer has been accepted, so it reflects the
     * negotiated offer.
     */
    final void receiveOfferAnswerCacheLinkAcceptCallback(AcceptSuccessArgs e)
    {
        // send the answer right away (non-bundle)
        createAndSendAnswer(e.getLink());
    }

    /**
     * A null link means no room was available, and the offer is silently not answered.
     */
    final void receiveOfferAnswerCacheLinkCallback(Link link, Object offerAnswer)
    {
        if (link != null)
        {
            // accept the offer
            accept(
                link,
                (OfferAnswer)offerAnswer,
                new SingleAction<AcceptSuccessArgs>() {
                    public void invoke(AcceptSuccessArgs e) {
                        try {
                            Conference.this.receiveOfferAnswerCacheLinkAcceptCallback(e);
                        } catch (Exception $ee) {}
                    }
                });
        }
    }

    /**
     * Removes a handler for the OnLinkCandidate event.
     * @param handler
     */
    public void removeOnLinkCandidate(SingleAction handler)
    {
        _onLinkCandidate = (SingleAction<LinkCandidateArgs>)Delegate.remove(_onLinkCandidate, handler);
    }

    /**
     * Removes a handler for the OnLinkDown event.
     * @param handler
     */
    public void removeOnLinkDown(SingleAction handler)
    {
        _onLinkDown = (SingleAction<LinkDownArgs>)Delegate.remove(_onLinkDown, handler);
    }

    /**
     * Removes a handler for the OnLinkInit event.
     * @param handler
     */
    public void removeOnLinkInit(SingleAction handler)
    {
        _onLinkInit = (SingleAction<LinkInitArgs>)Delegate.remove(_onLinkInit, handler);
    }

    /**
     * Removes a handler for the OnLinkOfferAnswer event.
     * @param handler
     */
    public void removeOnLinkOfferAnswer(SingleAction handler)
    {
        _onLinkOfferAnswer = (SingleAction<LinkOfferAnswerArgs>)Delegate.remove(_onLinkOfferAnswer, handler);
    }

    /**
     * Removes a handler for the OnLinkReceiveRTCP event.
     * @param handler
     */
    public void removeOnLinkReceiveRTCP(SingleAction handler)
    {
        _onLinkReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>)Delegate.remove(_onLinkReceiveRTCP, handler);
    }

    /**
     * Removes a handler for the OnLinkReceiveRTP event.
     * @param handler
     */
    public void removeOnLinkReceiveRTP(SingleAction handler)
    {
        _onLinkReceiveRTP = (SingleAction<LinkReceiveRTPArgs>)Delegate.remove(_onLinkReceiveRTP, handler);
    }

    /**
     * Removes a handler for the OnLinkReceiveSCTP event.
     * @param handler
     */
    void removeOnLinkReceiveSCTP(SingleAction handler)
    {
        _onLinkReceiveSCTP = (SingleAction<LinkReceiveSCTPArgs>)Delegate.remove(_onLinkReceiveSCTP, handler);
    }

    /**
     * Removes a handler for the OnLinkUp event.
     * @param handler
     */
    public void removeOnLinkUp(SingleAction handler)
    {
        _onLinkUp = (SingleAction<LinkUpArgs>)Delegate.remove(_onLinkUp, handler);
    }

    /**
     * Removes a handler for the OnUnhandledException event.
     * @param handler
     */
    public void removeOnUnhandledException(SingleAction handler)
    {
        _onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, handler);
    }

    private boolean removeTimeoutTimer(String peerId)
    {
        synchronized (_timeoutTimersLock)
        {
            return fm.HashMapExtensions.remove(_timeoutTimers, peerId);
        }
    }

    /**
     * Send one or more RTCP packet(s) for a specified stream across all links.
     * Returns a map of results for each peer with each link.
     * @param stream
     * @param rtcpPacket
     * @return
     */
    public IntegerMap sendRTCP(Stream stream, RTCPPacket rtcpPacket)
    {
        return sendRTCP(stream, new RTCPPacket[] { rtcpPacket });
    }

    /**
     * Send one or more RTCP packet(s) for a specified stream to the specified peer.
     * Returns the number of bytes sent.
     * Returns -1 if peer was not found.
     * @param stream
     * @param rtcpPacket
     * @param peerId
     * @return
     */
    public int sendRTCP(Stream stream, RTCPPacket rtcpPacket, String peerId)
    {
        return sendRTCP(stream, new RTCPPacket[] { rtcpPacket }, peerId);
    }

    /**
     * Send one or more RTCP packet(s) for a specified stream to the specified peer.
     * Returns the number of bytes sent.
     * Returns -1 if peer was not found.
     * @param stream
     * @param rtcpPackets
     * @param peerId
     * @return
     */
    public int sendRTCP(Stream stream, RTCPPacket[] rtcpPackets, String peerId)
    {
        // -1 marks a missing peer. Other values are whatever the link's send returns.
        int ret;

        // find the link
        Link link = getLink(peerId);
        if (link != null)
        {
            // send rtcp
            ret = link.sendRTCP(stream, rtcpPackets);
        }
        else
        {
            ret = -1;
        }

        return ret;
    }

    /**
     * Send one or more RTCP packet(s) for a specified stream across all links.
     * Returns a map of results for each peer with each link.
     * @param stream
     * @param rtcpPackets
     * @return
     */
    public IntegerMap sendRTCP(Stream stream, RTCPPacket[] rtcpPackets)
    {
        // Sends to each link in a snapshot. Each result is keyed by peer ID, so links that share
        // an ID would overwrite each other's entries.
        Link[] links = getLinks();
        IntegerMap rets = new IntegerMap();
        for (Link link : links)
        {
            fm.HashMapExtensions.getItem(rets).put(link.getPeerId(), link.sendRTCP(stream, rtcpPackets));
        }
        return rets;
    }

    /**
     * Send one RTP packet to the specified peer.
     * Returns -1 if peer was not found.
     * @param stream
     * @param streamFormat
     * @param rtpPacket
     * @param peerId
     * @return The result of sending on the link, or -1 if the peer was not found.
     */
    public int sendRTP(Stream stream, StreamFormat streamFormat, RTPPacket rtpPacket, String peerId)
    {
        int ret;

        // find the link
        Link link = getLink(peerId);
        if (link != null)
        {
            // send rtp
            ret = link.sendRTP(stream, streamFormat, rtpPacket);
        }
        else
        {
            ret = -1;
        }

        return ret;
    }

    /**
     * Send one RTP packet across all links.
     * @param stream
     * @param streamFormat
     * @param rtpPacket
     * @return A map of results for each peer.
     */
    public IntegerMap sendRTP(Stream stream, StreamFormat streamFormat, RTPPacket rtpPacket)
    {
        Link[] links = getLinks();
        IntegerMap rets = new IntegerMap();
        for (Link link : links)
        {
            fm.HashMapExtensions.getItem(rets).put(link.getPeerId(), link.sendRTP(stream, streamFormat, rtpPacket));
        }
        return rets;
    }

    /**
     * Sends a message on all SCTP streams negotiated with the specified peer.
     * @param args
     * @return Whether the peer was found.
     */
    public boolean sendSCTP(SendSCTPArgs args, String peerId)
    {
        boolean peerFound;

        // find the link
        Link link = getLink(peerId);
        if (link != null)
        {
            // send to all streams
            link.sendSCTP(args);
            peerFound = true;
        }
        else
        {
            peerFound = false;
        }

        return peerFound;
    }

    /**
     * Sends a message on all SCTP streams across all links.
     * @param args
     */
    public void sendSCTP(SendSCTPArgs args)
    {
        Link[] links = getLinks();

        // loop for all links
        for (Link link : links)
        {
            // send to all streams
            link.sendSCTP(args);
        }
    }

    /**
     * Sets the maximum number of links in this conference.
     * -1 means unlimited.
     * @param numMaxLinks
     */
    public void setMaxLinks(int numMaxLinks)
    {
        _maxLinks = numMaxLinks;
    }

    /**
     * Sets a value indicating whether ICE servers provided in this link configuration should be randomized.
     * Useful when load-balancing the ICE servers.
     * @param randomizeServers
     */
    public void setRandomizeServers(boolean randomizeServers)
    {
        _randomizeServers = randomizeServers;
    }

    /**
     * Sets the signal provider (see SignalProvider).
     * @param signalProvider
     */
    public void setSignalProvider(SignalProvider signalProvider)
    {
        // Handlers are detached from the old provider before the new one is attached, so only the
        // new provider delivers offers and candidates.
        detachSignalEvents();
        _signalProvider = signalProvider;
        attachSignalEvents();
    }

    /**
     * Sets the timeout in ms, after which link attempts to this peer will be aborted if they are still in progress.
     * Defaults to 30000 ms. Any negative integer means no timeout.
     * @param milliseconds
     */
    public void setTimeout(int milliseconds)
    {
        _timeout = milliseconds;
    }

    /**
     * Timer callback. The state is the Link given in addTimeoutTimer. The message names the
     * likeliest stage that failed: signalling first, then the server, but the server is named only
     * when server addresses are configured.
     */
    final void timerTimeoutCallback(Object state)
    {
        Link link = (Link)state;

        // specify the message depending on the state of the link
        String message = "Link timed out before a connection could be made.";
        if (!link.getReachedPeer())
        {
            fm.Log.warn("The peer could not be reached through signalling. Check your signalling server and client-side events.");
            message = fm.StringExtensions.format("{0} The peer could not be reached. Check your signalling server and client-side events.", "Link timed out before a connection could be made.");
        }
        else if (!link.getReachedServer() && super.getServerAddresses() != null && fm.ArrayExtensions.getLength(super.getServerAddresses()) > 0)
        {
            fm.Log.warn("The server could not be reached during link establishment. Check your server IP address/port settings.");
            message = fm.StringExtensions.format("{0} The server could not be reached. Check your server IP address/port settings.", "Link timed out before a connection could be made.");
        }

        // drop the link
        dropLink(link.getPeerId(), new Exception(message), null, true, false, false, false, false, false);
    }

    /**
     * Performs a simple and graceful shutdown of the link to the specified peer.
     * @param peerId
     * @return
     */
    public boolean unlink(String peerId, String reason)
    {
        String message;
        // The reason is appended to the exception message only when non-empty, for example "Unlink
        // invoked. (done)".
        if (!fm.StringExtensions.isNullOrEmpty(reason))
        {
            message = "Unlink invoked." + " (" + reason + ")";
        }
        else
        {
            message = "Unlink invoked.";
        }
        // Returns false when the peer has neither a link nor a timer.
        return dropLink(peerId, new Exception(message), reason, false, false, false, false, false, false);
    }

    /**
     * Performs a simple and graceful shutdown of the link to the specified peer.
     * @param peerId
     * @return
     */
    public boolean unlink(String peerId)
    {
        return unlink(peerId, null);
    }

    /**
     * Performs a simple and graceful shutdown of links to all peers.
     */
    public void unlinkAll(String reason)
    {
        ArrayList<String> peerIdList = new ArrayList<String>();
        synchronized (_linksLock)
        {
            // Peer IDs are copied first because unlink removes entries from _links, which cannot
            // be done while the keys are being iterated.
            for (String peerId : (Set<String>)fm.HashMapExtensions.getKeys(_links))
            {
                peerIdList.add(peerId);
            }
        }
        for (String peerId : peerIdList)
        {
            unlink(peerId, reason);
        }
    }

    /**
     * Performs a simple and graceful shutdown of links to all peers.
     */
    public void unlinkAll()
    {
        unlinkAll(null);
    }
    /**
     * Keys for the per-link dynamic values written in cacheLink and read back in onLinkInitialize.
     */
    private static String _peerIdKey = "fm.icelink.conference.peerId";
    private static String _peerStateKey = "fm.icelink.conference.peerState";
    private static String _callbackKey = "fm.icelink.conference.callback";
    private static String _stateKey = "fm.icelink.conference.state";
    private SignalProvider _signalProvider;
    private int _maxLinks;
    private SingleAction _onLinkCandidate;
    private SingleAction _onLinkDown;
    private SingleAction _onLinkInit;
    private SingleAction _onLinkOfferAnswer;
    private SingleAction _onLinkReceiveRTCP;
    private SingleAction _onLinkReceiveRTP;
    private SingleAction _onLinkReceiveSCTP;
    private SingleAction _onLinkUp;
    private SingleAction _onUnhandledException;
    private boolean _randomizeServers;
    private int _timeout;
    /**
     * Keyed by peer ID, and guarded by _linksLock.
     */
    private HashMap _links = new HashMap();
    private Object _linksLock = new Object();
    /**
     * Keyed by peer ID to a list of candidates that arrived before the link existed. Guarded by
     * _earlyCandidatesLock.
     */
    private HashMap _earlyCandidates = new HashMap();
    private Object _earlyCandidatesLock = new Object();
    /**
     * Keyed by peer ID to the pending timeout for a link that is not yet up. Guarded by
     * _timeoutTimersLock.
     */
    private HashMap _timeoutTimers = new HashMap();
    private Object _timeoutTimersLock = new Object();
    private SingleAction<LinkCandidateArgs> _onLinkCandidateEvent;
    private SingleAction<LinkUpArgs> _onLinkUpEvent;
    private SingleAction<LinkDownArgs> _onLinkDownEvent;
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
    private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTPEvent;
    private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswerEvent;
    private SingleAction<ReceiveCandidateArgs> _receivedCandidateEvent;
}
