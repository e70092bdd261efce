/*
 * Runs one SCTP association over DTLS for a component, entered from three sides: the DTLS callback
 * set in open feeds processIncomingSCTPPacket, user code calls sendData, initiate and close, and a
 * timer thread calls tick. All of them change state only while holding _lock, collecting delivered
 * messages and finished or failed sends into lists that raise reports after the lock is released,
 * so handlers never run under _lock. open must come first, since send writes through the DTLS peer
 * it picks there. Incoming DATA goes through receiveData, SACKs through receiveSack, and flush
 * then moves queued fragments onto the wire.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Log;
import fm.SingleAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The SCTP association of a data stream (RFC 4960), carried in the application data of the
 * component's DTLS association (RFC 8261). The side that initiates sends INIT; the other answers
 * with an INIT ACK holding a signed state cookie and keeps no state until the cookie comes back
 * in COOKIE ECHO, which COOKIE ACK confirms. A message is split into DATA chunks of at most
 * SCTPConstants._maxDataChunkSize bytes, each with its own TSN; the receiver reassembles them,
 * delivers ordered messages of a stream in SSN order and unordered ones as soon as they are
 * whole, and acknowledges them with SACKs (at once for every second packet of new data or a gap,
 * else on the next tick). Chunks left unacknowledged when the retransmission timeout runs out
 * (RFC 4960 section 6.3) are sent again. Timers tick every interval milliseconds.
 *
 * TSNs are kept here as counts that never wrap and go on the wire modulo 2^32.
 */
class ICESctpManager
{
    /**
     * Advertised as the receive window in every INIT, INIT ACK and SACK this side sends; it does
     * not shrink as data is buffered.
     */
    private static final long _receiverWindow = 131072;
    /**
     * Only these four states are used: the shutdown chunks take the association straight to
     * _closed through end.
     */
    private static final int _closed = 0, _cookieWait = 1, _cookieEchoed = 2, _established = 3;

    private ICEComponent _component;
    private int _outboundStreams;
    private int _inboundStreams;
    private long _interval;
    private EmptyAction _onInitialized;
    private EmptyAction _onFailed;
    private DoubleAction _onSCTPMessage;
    private DTLSPeer _dtls;
    private Timer _timer;
    private final Object _lock = new Object();
    private int _state = _closed;
    /**
     * Set by end and never cleared; once it is set, sendData throws for every new message.
     */
    private boolean _ended;

    /**
     * The tag the peer must put in packets sent to us; packets without it are dropped below,
     * except an ABORT whose tag is reflected.
     */
    private long _localTag;
    /**
     * The tag this side puts in its own packets, learned from the INIT ACK or from the cookie.
     */
    private long _peerTag;
    /**
     * The INIT or COOKIE ECHO that tick sends again until it is answered; null when no T1 timer is
     * running.
     */
    private SCTPControlChunk _t1Chunk;
    private long _t1Start;
    /**
     * Counts T1 resends and is reset when the INIT ACK arrives, so INIT and COOKIE ECHO each get
     * their own allowance.
     */
    private int _initRetransmits;

    // Sending: chunks waiting for the peer's window, chunks sent and not yet acknowledged.
    private long _nextTSN;
    /**
     * The peer's last advertised window in bytes; flush compares it with _outstandingBytes plus
     * the next chunk.
     */
    private long _peerWindow;
    /**
     * The sum of the user-data bytes of the chunks in _outstanding, without chunk headers.
     */
    private long _outstandingBytes;
    /**
     * Fragments that have no TSN yet. TSNs are given only at transmission in flush, so messages
     * queued before set-up is complete get numbers from the initial TSN agreed later.
     */
    private final ArrayDeque<Fragment> _pending = new ArrayDeque<Fragment>();
    /**
     * Keyed by the unwrapped TSN, so firstKey is always the oldest unacknowledged chunk.
     */
    private final TreeMap<Long, Fragment> _outstanding = new TreeMap<Long, Fragment>();
    /**
     * The next SSN for each outbound stream; a stream that has no entry starts at 0.
     */
    private final HashMap<Integer, Integer> _outboundSSNs = new HashMap<Integer, Integer>();
    /**
     * A negative value means no round trip has been measured yet, and until one is, _rto keeps
     * SCTPConstants._rtoInitial.
     */
    private double _srtt = -1;
    private double _rttvar;
    private long _rto = SCTPConstants._rtoInitial;
    /**
     * The start time of the T3-rtx timer in milliseconds from now(); 0 means the timer is stopped.
     */
    private long _t3Start;

    // Receiving: TSNs above the cumulative one, chunks of messages not yet whole, ordered
    // messages waiting for an earlier SSN.
    private long _peerCumulativeTSN;
    /**
     * Holds only TSNs above _peerCumulativeTSN; receiveData folds any run that becomes contiguous
     * into the cumulative TSN.
     */
    private final TreeSet<Long> _receivedTSNs = new TreeSet<Long>();
    /**
     * The wire TSNs of duplicate chunks; they are reported in the next SACK and then cleared.
     */
    private final ArrayList<Long> _duplicateTSNs = new ArrayList<Long>();
    /**
     * DATA chunks keyed by unwrapped TSN until their whole message can be put together.
     */
    private final TreeMap<Long, SCTPDataChunk> _fragments = new TreeMap<Long, SCTPDataChunk>();
    /**
     * For each stream, complete ordered messages keyed by SSN, held until every earlier SSN has
     * been delivered.
     */
    private final HashMap<Integer, HashMap<Integer, SCTPMessage>> _waiting = new HashMap<Integer, HashMap<Integer, SCTPMessage>>();
    /**
     * The next SSN expected on each inbound stream; a stream that has no entry starts at 0.
     */
    private final HashMap<Integer, Integer> _inboundSSNs = new HashMap<Integer, Integer>();
    /**
     * Counts packets that brought new data since the last SACK; sendSack resets it.
     */
    private int _packetsSinceSack;
    /**
     * Set by every DATA chunk received, new or duplicate, and cleared by sendSack.
     */
    private boolean _sackNeeded;

    /**
     * A DATA chunk with what its sender tracks: the TSN (from the time it is sent), when it was
     * sent, whether it was sent again or gap-acknowledged, and the send it ends.
     */
    private static class Fragment
    {
        SCTPDataChunk _chunk;
        long _tsn;
        /**
         * The time of the first send; a retransmission leaves it alone, and the _retransmitted
         * flag keeps that chunk out of RTT measurement.
         */
        long _sentAt;
        boolean _retransmitted;
        boolean _gapAcked;
        /**
         * Set only on the last fragment of a message. Cumulative acknowledgement reaches that
         * fragment only after all earlier ones, so each send is reported once, with all its
         * fragments acknowledged.
         */
        SendSCTPArgs _args;
    }

    /**
     * Nothing is sent or scheduled until open is called; the stream counts are offered in INIT and
     * INIT ACK.
     */
    public ICESctpManager(ICEComponent component, int outboundStreams, int inboundStreams, long interval, EmptyAction onInitialized, EmptyAction onFailed)
    {
        _component = component;
        _outboundStreams = outboundStreams;
        _inboundStreams = inboundStreams;
        _interval = interval;
        _onInitialized = onInitialized;
        _onFailed = onFailed;
    }

    /**
     * Must be set before data arrives, because raise calls it for each delivered message with the
     * message and its stream identifier.
     */
    public void setOnSCTPMessage(DoubleAction value)
    {
        _onSCTPMessage = value;
    }

    /**
     * Attaches to the component's DTLS association and starts the timers.
     */
    public void open()
    {
        // Uses the component's DTLS client when there is one, else its server; one of them must
        // already exist.
        _dtls = _component.__dtlsClient != null ? _component.__dtlsClient : _component.__dtlsServer;
        // Every DTLS application record is taken as one whole SCTP packet; records that cannot be
        // parsed are logged and dropped.
        _dtls.setOnApplicationData(new SingleAction<byte[]>()
        {
            public void invoke(byte[] data)
            {
                SCTPPacket packet = SCTPPacket.parseBytes(data);
                if (packet == null)
                {
                    Log.warn("Could not parse an SCTP packet.");
                }
                else
                {
                    processIncomingSCTPPacket(packet);
                }
            }
        });
        // The timer runs as a daemon, so it does not keep the JVM alive; close cancels it.
        _timer = new Timer("SCTP timers", true);
        _timer.schedule(new TimerTask()
        {
            public void run()
            {
                tick();
            }
        }, _interval, _interval);
    }

    /**
     * Starts the association with INIT.
     */
    public void initiate()
    {
        synchronized (_lock)
        {
            // The verification tag and the initial TSN are both fresh nonzero random values from
            // randomTag.
            _localTag = randomTag();
            _nextTSN = randomTag();
            _state = _cookieWait;
            // The INIT is kept in _t1Chunk so tick can send it again; it goes out with
            // verification tag 0 because the peer's tag is not known yet.
            _t1Chunk = new SCTPInitChunk(_localTag, _receiverWindow, _outboundStreams, _inboundStreams, _nextTSN, new SCTPTLVParameter[0]);
            _t1Start = now();
            send(0, _t1Chunk);
        }
    }

    /**
     * Queues a message on the stream of the channel index; the send succeeds once the peer has
     * acknowledged every chunk of it.
     */
    public void sendData(SendSCTPArgs args)
    {
        SCTPMessage message = args.getMessage();
        byte[] payload = message.getPayload();
        int streamId = args.getChannelIndex();
        synchronized (_lock)
        {
            // Checked under the lock, so no message can be queued after end has already failed
            // everything in the queues.
            if (_ended)
            {
                throw new RuntimeException("The SCTP association is closed.");
            }
            int ssn = 0;
            // Unordered messages all carry SSN 0; ordered ones take the stream's next SSN, which
            // advances through SCTPAuxilary.incrementSSN.
            if (!message.getUnordered())
            {
                ssn = _outboundSSNs.containsKey(streamId) ? _outboundSSNs.get(streamId) : 0;
                _outboundSSNs.put(streamId, SCTPAuxilary.incrementSSN(ssn));
            }
            // Ceiling division with a minimum of one, so an empty payload still sends one DATA
            // chunk. Example with a limit of 1200: a 2500-byte payload gives (2500 + 1199) / 1200
            // = 3 chunks of 1200, 1200 and 100 bytes.
            int count = Math.max(1, (payload.length + SCTPConstants._maxDataChunkSize - 1) / SCTPConstants._maxDataChunkSize);
            for (int i = 0; i < count; i++)
            {
                int offset = i * SCTPConstants._maxDataChunkSize;
                Fragment fragment = new Fragment();
                // The B flag goes on the first fragment and the E flag on the last. The TSN is
                // left 0 because flush assigns it at transmission and builds the chunk again.
                fragment._chunk = new SCTPDataChunk(message.getUnordered(), i == 0, i == count - 1, 0, streamId, ssn, message.getPayloadType(),
                    BitAssistant.subArray(payload, offset, Math.min(SCTPConstants._maxDataChunkSize, payload.length - offset)));
                fragment._args = i == count - 1 ? args : null;
                _pending.add(fragment);
            }
            // Before set-up is complete, fragments only wait in the queue; the flush at the end of
            // processIncomingSCTPPacket sends them once the state is established.
            if (_state == _established)
            {
                flush();
            }
        }
    }

    /**
     * Handles every chunk of one packet under the lock, then decides whether to SACK at once and
     * sends queued data if established, and finally raises the collected outcomes.
     */
    public void processIncomingSCTPPacket(SCTPPacket packet)
    {
        boolean initialized = false;
        boolean aborted = false;
        // Each entry is {message, stream id}, filled by receiveData.
        ArrayList<Object[]> messages = new ArrayList<Object[]>();
        ArrayList<SendSCTPArgs> sent = new ArrayList<SendSCTPArgs>();
        ArrayList<SendSCTPArgs> failed = new ArrayList<SendSCTPArgs>();
        synchronized (_lock)
        {
            boolean newData = false;
            for (SCTPChunk chunk : packet.getChunks())
            {
                if (chunk instanceof SCTPInitAckChunk)
                {
                    // An INIT ACK counts only when it carries our tag and this side is waiting in
                    // COOKIE WAIT; otherwise it is dropped.
                    if (packet.getVerificationTag() == _localTag && _state == _cookieWait)
                    {
                        SCTPInitAckChunk initAck = (SCTPInitAckChunk)chunk;
                        _peerTag = initAck.getInitiateTag();
                        // The cumulative TSN starts one below the peer's initial TSN, so the
                        // peer's first DATA chunk is the next one expected.
                        _peerCumulativeTSN = initAck.getInitialTSN() - 1;
                        _peerWindow = initAck.getAdvertisedReceiverWindowCredit();
                        _state = _cookieEchoed;
                        _t1Chunk = new SCTPCookieEchoChunk(initAck.getStateCookie());
                        _t1Start = now();
                        _initRetransmits = 0;
                        send(_peerTag, _t1Chunk);
                    }
                    // Returning ends processing of the packet, so no chunk after an INIT ACK or
                    // INIT in the same packet is examined, and the SACK and flush steps are
                    // skipped.
                    return;
                }
                else if (chunk instanceof SCTPInitChunk)
                {
                    // Answered without keeping state: everything goes into the cookie.
                    SCTPInitChunk init = (SCTPInitChunk)chunk;
                    // A fresh tag and initial TSN are drawn for every INIT, and nothing is stored,
                    // so a repeated INIT gets a different answer and only the echoed cookie
                    // decides which one is used.
                    long localTag = randomTag(), localTSN = randomTag();
                    // The stream counts are reduced to what both sides allow: our outbound count
                    // is capped by the peer's inbound count, and the other way round.
                    byte[] cookie = new SCTPStateCookie(localTag, localTSN, init.getInitiateTag(), init.getInitialTSN(), init.getAdvertisedReceiverWindowCredit(),
                        Math.min(_outboundStreams, init.getNumberOfInboundStreams()), Math.min(_inboundStreams, init.getNumberOfOutboundStreams()),
                        now(), SCTPConstants._validCookieLife).getBytes();
                    // The INIT ACK carries the peer's initiate tag as its verification tag, and
                    // the cookie travels as its only parameter.
                    send(init.getInitiateTag(), new SCTPInitAckChunk(localTag, _receiverWindow, _outboundStreams, _inboundStreams, localTSN,
                        new SCTPTLVParameter[] { new SCTPTLVParameter.Value(SCTPParameterTypeConstants._stateCookie, cookie) }));
                    return;
                }
                else if (chunk instanceof SCTPCookieEchoChunk)
                {
                    // The cookie must parse and its local tag must equal the packet's verification
                    // tag; otherwise the packet is dropped without an answer.
                    SCTPStateCookie cookie = SCTPStateCookie.parseBytes(((SCTPCookieEchoChunk)chunk).getCookieBytes());
                    if (cookie == null || packet.getVerificationTag() != cookie.getLocalTag())
                    {
                        return;
                    }
                    long staleness = cookie.getStaleness(now());
                    // A positive staleness means the cookie is past its life. It is reported in a
                    // Stale Cookie error cause, scaled by 1000, and nothing is set up.
                    if (staleness > 0)
                    {
                        send(cookie.getPeerTag(), new SCTPErrorChunk(new SCTPErrorCause[] { new SCTPStaleCookieError(new fm.NullableLong(staleness * 1000)) }));
                        return;
                    }
                    // A COOKIE ECHO that arrives after set-up is not applied again; only the
                    // COOKIE ACK goes out again, so a peer whose COOKIE ACK was lost can still
                    // finish.
                    if (_state != _established)
                    {
                        _localTag = cookie.getLocalTag();
                        _peerTag = cookie.getPeerTag();
                        _nextTSN = cookie.getLocalInitialTSN();
                        _peerCumulativeTSN = cookie.getPeerInitialTSN() - 1;
                        _peerWindow = cookie.getPeerReceiverWindow();
                        _state = _established;
                        _t1Chunk = null;
                        initialized = true;
                    }
                    // On first set-up this always holds, because _peerTag was just copied from the
                    // cookie; once established, it answers only a cookie with the same peer tag.
                    if (_peerTag == cookie.getPeerTag())
                    {
                        send(_peerTag, new SCTPCookieAckChunk());
                    }
                }
                else if (packet.getVerificationTag() != _localTag && !(chunk instanceof SCTPAbortChunk && ((SCTPAbortChunk)chunk).getVerificationTagReflected()))
                {
                    // A tag mismatch drops the rest of the packet as well. An ABORT whose tag is
                    // reflected, shown by getVerificationTagReflected, is exempt from the check.
                    return;
                }
                else if (chunk instanceof SCTPCookieAckChunk)
                {
                    // Only in COOKIE ECHOED does a COOKIE ACK complete set-up; repeated ones
                    // change nothing.
                    if (_state == _cookieEchoed)
                    {
                        _state = _established;
                        _t1Chunk = null;
                        initialized = true;
                    }
                }
                else if (chunk instanceof SCTPDataChunk)
                {
                    // DATA that arrives before set-up is complete is neither stored nor
                    // acknowledged.
                    if (_state == _established)
                    {
                        // True if any chunk of the packet was new, so a packet counts once toward
                        // the SACK threshold however many DATA chunks it held.
                        newData |= receiveData((SCTPDataChunk)chunk, messages);
                    }
                }
                else if (chunk instanceof SCTPSackChunk)
                {
                    // Runs in any state; with nothing outstanding it only updates the peer's
                    // window.
                    receiveSack((SCTPSackChunk)chunk, sent);
                }
                else if (chunk instanceof SCTPHeartbeatAckChunk)
                {
                    // Heartbeats are answered, not sent.
                }
                else if (chunk instanceof SCTPHeartbeatChunk)
                {
                    send(_peerTag, new SCTPHeartbeatAckChunk(((SCTPHeartbeatChunk)chunk).getHeartbeatInfo()));
                }
                else if (chunk instanceof SCTPShutdownChunk)
                {
                    // SHUTDOWN is only acknowledged; the association ends here when the peer's
                    // SHUTDOWN COMPLETE arrives.
                    send(_peerTag, new SCTPShutdownAckChunk());
                }
                else if (chunk instanceof SCTPShutdownAckChunk)
                {
                    // SHUTDOWN COMPLETE goes out with the T bit clear, and then every
                    // unacknowledged send fails.
                    send(_peerTag, new SCTPShutdownCompleteChunk(false));
                    end(failed);
                }
                else if (chunk instanceof SCTPAbortChunk || chunk instanceof SCTPShutdownCompleteChunk)
                {
                    // Only an ABORT received during set-up and before end leads to _onFailed. An
                    // ABORT after set-up, or a SHUTDOWN COMPLETE, just ends the association and
                    // fails the unfinished sends.
                    aborted |= chunk instanceof SCTPAbortChunk && !_ended && _state != _established;
                    end(failed);
                }
                else if (chunk instanceof SCTPErrorChunk)
                {
                    for (SCTPErrorCause cause : ((SCTPErrorChunk)chunk).getErrorCauses())
                    {
                        // Error causes are only logged; they change no state.
                        Log.warnFormat("SCTP peer reported error cause {0}.", new String[] { String.valueOf(cause.getCauseCode()) });
                    }
                }
            }
            if (newData)
            {
                _packetsSinceSack++;
            }
            // An immediate SACK goes out when the packet-count threshold is reached, or when DATA
            // has flagged one and there is a gap or a duplicate to report. In-order data leaves
            // _receivedTSNs empty, so it waits for the threshold or the next tick.
            if (_packetsSinceSack >= SCTPConstants._ackNewDataPacketCountThreshold || (_sackNeeded && (!_receivedTSNs.isEmpty() || !_duplicateTSNs.isEmpty())))
            {
                sendSack();
            }
            // Sends data queued before set-up and data that a SACK has just made room for in the
            // window.
            if (_state == _established)
            {
                flush();
            }
        }
        // Order of reports: set-up first, then delivered messages, then successful sends, then
        // failed sends.
        raise(initialized, messages, sent, failed);
        if (aborted)
        {
            // Runs last, after the failures of queued sends have been reported.
            _onFailed.invoke();
        }
    }

    /**
     * Ends the association with ABORT; sends not yet acknowledged fail.
     */
    public void close()
    {
        ArrayList<SendSCTPArgs> failed = new ArrayList<SendSCTPArgs>();
        synchronized (_lock)
        {
            // ABORT is sent only on an established association; during set-up the association just
            // ends locally.
            if (_state == _established)
            {
                send(_peerTag, new SCTPAbortChunk(false, new SCTPErrorCause[0]));
            }
            end(failed);
            // Null when open was never called.
            if (_timer != null)
            {
                _timer.cancel();
            }
        }
        raise(false, new ArrayList<Object[]>(), new ArrayList<SendSCTPArgs>(), failed);
    }

    /**
     * Called with _lock held. Only fragments that carry _args add an entry, so each unfinished
     * message fails exactly once, whether it was queued or in flight.
     */
    private void end(ArrayList<SendSCTPArgs> failed)
    {
        _state = _closed;
        _ended = true;
        _t1Chunk = null;
        for (Fragment fragment : _outstanding.values())
        {
            if (fragment._args != null)
            {
                failed.add(fragment._args);
            }
        }
        for (Fragment fragment : _pending)
        {
            if (fragment._args != null)
            {
                failed.add(fragment._args);
            }
        }
        _outstanding.clear();
        _pending.clear();
        _outstandingBytes = 0;
        // Stops T3 so that tick does not retransmit.
        _t3Start = 0;
    }

    /**
     * Every caller invokes this after releasing _lock, from the lists it filled while holding it.
     */
    private void raise(boolean initialized, ArrayList<Object[]> messages, ArrayList<SendSCTPArgs> sent, ArrayList<SendSCTPArgs> failed)
    {
        if (initialized)
        {
            _onInitialized.invoke();
        }
        for (Object[] message : messages)
        {
            _onSCTPMessage.invoke(message[0], message[1]);
        }
        for (SendSCTPArgs args : sent)
        {
            args.raiseSuccess(null, null);
        }
        for (SendSCTPArgs args : failed)
        {
            args.raiseFailure(null, null, new Exception("The SCTP association ended before the peer acknowledged the message."));
        }
    }

    /**
     * Records a DATA chunk and adds the messages it completes; false for a duplicate.
     */
    private boolean receiveData(SCTPDataChunk chunk, ArrayList<Object[]> messages)
    {
        // Maps the wire TSN to the count nearest the cumulative TSN, so ordering and duplicate
        // checks keep working across the 2^32 wrap.
        long tsn = unwrap(chunk.getTSN(), _peerCumulativeTSN);
        // A TSN at or below the cumulative TSN, or one already held, is a duplicate: it is
        // reported in the next SACK and not delivered again.
        if (tsn <= _peerCumulativeTSN || _receivedTSNs.contains(tsn))
        {
            _duplicateTSNs.add(chunk.getTSN());
            _sackNeeded = true;
            return false;
        }
        _receivedTSNs.add(tsn);
        // Example: cumulative TSN 10 with {12} held; when TSN 11 arrives, 11 and then 12 are
        // removed and the cumulative TSN becomes 12.
        while (_receivedTSNs.remove(_peerCumulativeTSN + 1))
        {
            _peerCumulativeTSN++;
        }
        _sackNeeded = true;
        _fragments.put(tsn, chunk);

        // The fragments of a message have consecutive TSNs from the one flagged B to the one
        // flagged E.
        long first = tsn, last = tsn;
        // Walks back to the fragment flagged B and forward to the one flagged E; a missing TSN on
        // either side means the message is not whole yet, and the chunk waits in _fragments.
        while (!_fragments.get(first).getBeginning())
        {
            if (!_fragments.containsKey(--first))
            {
                return true;
            }
        }
        while (!_fragments.get(last).getEnding())
        {
            if (!_fragments.containsKey(++last))
            {
                return true;
            }
        }
        SCTPDataChunk head = _fragments.get(first);
        ByteCollection payload = new ByteCollection();
        // Joined fragments are removed, so _fragments holds only parts of incomplete messages.
        for (long t = first; t <= last; t++)
        {
            payload.addRange(_fragments.remove(t).getUserData());
        }
        SCTPMessage message = new SCTPMessage(payload.toArray());
        message.setPayloadType(head.getPayloadProtocolIdentifier());
        message.setUnordered(head.getUnordered());
        int streamId = head.getStreamId();
        // Unordered messages are delivered as soon as they are whole, whatever their SSN.
        if (head.getUnordered())
        {
            messages.add(new Object[] { message, streamId });
            return true;
        }
        HashMap<Integer, SCTPMessage> waiting = _waiting.get(streamId);
        if (waiting == null)
        {
            waiting = new HashMap<Integer, SCTPMessage>();
            _waiting.put(streamId, waiting);
        }
        // Parked by SSN, then every consecutive SSN from the expected one is released. Example:
        // with next at 3 and SSNs 4 and 5 waiting, completing 3 delivers 3, 4 and 5, and next
        // becomes 6.
        waiting.put(head.getStreamSequenceNumber(), message);
        int next = _inboundSSNs.containsKey(streamId) ? _inboundSSNs.get(streamId) : 0;
        while (waiting.containsKey(next))
        {
            messages.add(new Object[] { waiting.remove(next), streamId });
            next = SCTPAuxilary.incrementSSN(next);
        }
        _inboundSSNs.put(streamId, next);
        return true;
    }

    /**
     * Builds the gap blocks as offsets from the cumulative TSN by merging consecutive held TSNs.
     * Example: cumulative TSN 100 with {102, 103, 105} held gives the blocks [2,3] and [5,5].
     */
    private void sendSack()
    {
        ArrayList<int[]> blocks = new ArrayList<int[]>();
        for (long tsn : _receivedTSNs)
        {
            int offset = (int)(tsn - _peerCumulativeTSN);
            if (!blocks.isEmpty() && blocks.get(blocks.size() - 1)[1] == offset - 1)
            {
                blocks.get(blocks.size() - 1)[1] = offset;
            }
            else
            {
                blocks.add(new int[] { offset, offset });
            }
        }
        long[] duplicates = new long[_duplicateTSNs.size()];
        for (int i = 0; i < duplicates.length; i++)
        {
            duplicates[i] = _duplicateTSNs.get(i);
        }
        // The duplicates list and both counters are reset, so each duplicate is reported once.
        _duplicateTSNs.clear();
        _packetsSinceSack = 0;
        _sackNeeded = false;
        // The cumulative TSN goes on the wire as its low 32 bits.
        send(_peerTag, new SCTPSackChunk(_peerCumulativeTSN & 0xFFFFFFFFL, _receiverWindow, blocks.toArray(new int[0][]), duplicates));
    }

    private void receiveSack(SCTPSackChunk sack, ArrayList<SendSCTPArgs> sent)
    {
        // The cumulative ack is unwrapped near the highest TSN sent so far, _nextTSN - 1.
        long cumulative = unwrap(sack.getCumulativeTSNAck(), _nextTSN - 1);
        long now = now();
        long rtt = -1;
        // Everything at or below the cumulative ack leaves _outstanding in TSN order, which frees
        // window and completes each send whose last fragment is reached.
        while (!_outstanding.isEmpty() && _outstanding.firstKey() <= cumulative)
        {
            Fragment fragment = _outstanding.pollFirstEntry().getValue();
            _outstandingBytes -= fragment._chunk.getUserData().length;
            // Karn's rule: only chunks sent once measure the round trip.
            rtt = fragment._retransmitted ? rtt : now - fragment._sentAt;
            if (fragment._args != null)
            {
                sent.add(fragment._args);
            }
            // Every chunk that is newly acknowledged restarts T3 from now.
            _t3Start = now;
        }
        // Gap blocks only mark chunks so that a T3 retransmission skips them; those chunks stay
        // outstanding and still count in _outstandingBytes.
        for (int[] block : sack.getGapAckBlocks())
        {
            for (long tsn = cumulative + block[0]; tsn <= cumulative + block[1]; tsn++)
            {
                Fragment fragment = _outstanding.get(tsn);
                if (fragment != null)
                {
                    fragment._gapAcked = true;
                }
            }
        }
        // The window is replaced, not reduced; flush itself adds the bytes still outstanding when
        // it checks the window.
        _peerWindow = sack.getAdvertisedReceiverWindowCredit();
        if (_outstanding.isEmpty())
        {
            _t3Start = 0;
        }
        if (rtt >= 0)
        {
            // RFC 4960 section 6.3.1.
            if (_srtt < 0)
            {
                // Example: a first RTT of 200 ms gives SRTT 200, RTTVAR 100 and RTO 200 + 4 * 100
                // = 600 ms before clamping.
                _srtt = rtt;
                _rttvar = rtt / 2.0;
            }
            else
            {
                _rttvar = (1 - SCTPConstants._rtoBeta) * _rttvar + SCTPConstants._rtoBeta * Math.abs(_srtt - rtt);
                _srtt = (1 - SCTPConstants._rtoAlpha) * _srtt + SCTPConstants._rtoAlpha * rtt;
            }
            // Clamped to the range from SCTPConstants._rtoMin to SCTPConstants._rtoMax.
            _rto = Math.min(SCTPConstants._rtoMax, Math.max(SCTPConstants._rtoMin, (long)(_srtt + 4 * _rttvar)));
        }
    }

    /**
     * Sends waiting chunks, several to a packet, as far as the peer's window allows; with
     * nothing outstanding one packet always goes.
     */
    private void flush()
    {
        // Each pass sends one packet. Example: with window 4000, 3000 bytes outstanding and a
        // 1200-byte next chunk, 4200 > 4000, so the chunk waits for a SACK.
        while (!_pending.isEmpty() && (_outstanding.isEmpty() || _outstandingBytes + _pending.peek()._chunk.getUserData().length <= _peerWindow))
        {
            ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();
            int size = 0;
            long now = now();
            // Packs chunks while each next one, with its 16-byte DATA header, still fits
            // SCTPConstants._maxDataPacketPayloadSize; the first chunk always goes in.
            while (!_pending.isEmpty() && (chunks.isEmpty() || size + 16 + _pending.peek()._chunk.getUserData().length <= SCTPConstants._maxDataPacketPayloadSize))
            {
                Fragment fragment = _pending.poll();
                SCTPDataChunk chunk = fragment._chunk;
                // TSNs are handed out only here, in send order, so they run consecutively across
                // all streams.
                fragment._tsn = _nextTSN++;
                // The chunk is built again carrying the low 32 bits of the TSN count.
                fragment._chunk = new SCTPDataChunk(chunk.getUnordered(), chunk.getBeginning(), chunk.getEnding(), fragment._tsn & 0xFFFFFFFFL,
                    chunk.getStreamId(), chunk.getStreamSequenceNumber(), chunk.getPayloadProtocolIdentifier(), chunk.getUserData());
                fragment._sentAt = now;
                _outstanding.put(fragment._tsn, fragment);
                _outstandingBytes += chunk.getUserData().length;
                size += 16 + chunk.getUserData().length;
                chunks.add(fragment._chunk);
            }
            send(_peerTag, chunks.toArray(new SCTPChunk[0]));
            // T3 starts with the first outstanding chunk, and later sends do not restart it.
            if (_t3Start == 0)
            {
                _t3Start = now;
            }
        }
    }

    /**
     * Runs on the timer thread once every interval.
     */
    private void tick()
    {
        boolean failed = false;
        ArrayList<SendSCTPArgs> failedSends = new ArrayList<SendSCTPArgs>();
        synchronized (_lock)
        {
            long now = now();
            // T1 covers both INIT and COOKIE ECHO. After SCTPConstants._maxInitRetransmits
            // resends, the association ends and _onFailed runs after the lock is released.
            if (_t1Chunk != null && now - _t1Start >= SCTPConstants._t1InitTimeoutTimer)
            {
                if (++_initRetransmits > SCTPConstants._maxInitRetransmits)
                {
                    end(failedSends);
                    failed = true;
                }
                else
                {
                    _t1Start = now;
                    // INIT always goes with verification tag 0, and COOKIE ECHO with the peer's
                    // tag.
                    send(_t1Chunk instanceof SCTPInitChunk ? 0 : _peerTag, _t1Chunk);
                }
            }
            if (_state == _established)
            {
                // The delayed SACK: data left unacknowledged by processIncomingSCTPPacket is
                // acknowledged here, at most one interval later.
                if (_sackNeeded)
                {
                    sendSack();
                }
                if (_t3Start != 0 && now - _t3Start >= _rto)
                {
                    // T3-rtx expired: the earliest chunks not gap-acknowledged go again, as many
                    // as fit one packet, and the timeout doubles (RFC 4960 section 6.3.3).
                    ArrayList<SCTPChunk> chunks = new ArrayList<SCTPChunk>();
                    int size = 0;
                    for (Map.Entry<Long, Fragment> entry : _outstanding.entrySet())
                    {
                        Fragment fragment = entry.getValue();
                        // Scans every outstanding chunk without stopping, so after a large chunk
                        // does not fit, a later smaller one can still fill the packet.
                        if (!fragment._gapAcked && (chunks.isEmpty() || size + 16 + fragment._chunk.getUserData().length <= SCTPConstants._maxDataPacketPayloadSize))
                        {
                            fragment._retransmitted = true;
                            size += 16 + fragment._chunk.getUserData().length;
                            chunks.add(fragment._chunk);
                        }
                    }
                    if (!chunks.isEmpty())
                    {
                        send(_peerTag, chunks.toArray(new SCTPChunk[0]));
                    }
                    // Example: an RTO of 1000 ms becomes 2000, then 4000, up to
                    // SCTPConstants._rtoMax; the next RTT measurement from a SACK sets it anew.
                    _rto = Math.min(SCTPConstants._rtoMax, _rto * 2);
                    // Restarted even when every chunk was gap-acknowledged and nothing was sent.
                    _t3Start = now;
                }
            }
        }
        // The list is filled only when T1 gave up.
        raise(false, new ArrayList<Object[]>(), new ArrayList<SendSCTPArgs>(), failedSends);
        if (failed)
        {
            _onFailed.invoke();
        }
    }

    /**
     * Each call makes one SCTP packet on the default ports. Send errors are logged and dropped,
     * which leaves recovery to the T1 and T3 resends.
     */
    private void send(long verificationTag, SCTPChunk... chunks)
    {
        try
        {
            _dtls.send(new SCTPPacket(SCTPConstants._defaultSourcePort, SCTPConstants._defaultDestinationPort, verificationTag, chunks).getBytes());
        }
        catch (Exception ex)
        {
            Log.warn("Could not send an SCTP packet.", ex);
        }
    }

    /**
     * The count of a 32-bit TSN that lies nearest to a known count.
     */
    private static long unwrap(long tsn, long reference)
    {
        // The int cast makes the difference signed, so the result lies within 2^31 of the
        // reference. Example: with reference 0x1_0000_0005, TSN 7 gives 0x1_0000_0007, and TSN
        // 0xFFFF_FFFE gives 0x1_0000_0005 - 7 = 0xFFFF_FFFE, just below the wrap.
        return reference + (int)(tsn - (reference & 0xFFFFFFFFL));
    }

    /**
     * Draws four bytes from Crypto.secureRandom and draws again on 0, since verification tag 0 is
     * kept for packets that carry INIT.
     */
    private static long randomTag()
    {
        long tag;
        do
        {
            tag = BitAssistant.toLongFromIntegerNetwork(Crypto.secureRandom(4), 0);
        }
        while (tag == 0);
        return tag;
    }

    /**
     * Milliseconds from the monotonic nanoTime clock, so wall-clock changes do not move the
     * timers; only differences between values mean anything.
     */
    private static long now()
    {
        return System.nanoTime() / 1000000;
    }
}
