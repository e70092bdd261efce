/*
 * Packs the association parameters into a cookie and checks it when it comes back. getBytes writes
 * 36 bytes of fields and appends the HMAC-SHA1 of those bytes. parseBytes accepts only 56 bytes
 * whose last 20 match a newly computed HMAC of the first 36, then reads the fields back at the
 * same offsets.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * The state cookie of an INIT ACK (RFC 4960 section 5.1.3): what the listening side needs to
 * set up the association once the cookie comes back in COOKIE ECHO, with the time it was made
 * and its lifespan, signed with HMAC-SHA1 under SCTPAuxilary.getKey() so that the side keeps no
 * state before then.
 */
class SCTPStateCookie
{
    /**
     * 36 is five 4-byte values (tags, TSNs and window), two 2-byte stream counts, an 8-byte
     * timestamp and a 4-byte lifespan: 20 + 4 + 8 + 4.
     */
    private static final int _length = 36;

    private long _localTag;
    private long _localInitialTSN;
    private long _peerTag;
    private long _peerInitialTSN;
    private long _peerReceiverWindow;
    private int _outboundStreams;
    private int _inboundStreams;
    private long _timestamp;
    private long _lifespan;

    public SCTPStateCookie(long localTag, long localInitialTSN, long peerTag, long peerInitialTSN, long peerReceiverWindow, int outboundStreams, int inboundStreams, long timestamp, long lifespan)
    {
        _localTag = localTag;
        _localInitialTSN = localInitialTSN;
        _peerTag = peerTag;
        _peerInitialTSN = peerInitialTSN;
        _peerReceiverWindow = peerReceiverWindow;
        _outboundStreams = outboundStreams;
        _inboundStreams = inboundStreams;
        _timestamp = timestamp;
        _lifespan = lifespan;
    }

    public long getLocalTag() { return _localTag; }
    public long getLocalInitialTSN() { return _localInitialTSN; }
    public long getPeerTag() { return _peerTag; }
    public long getPeerInitialTSN() { return _peerInitialTSN; }
    public long getPeerReceiverWindow() { return _peerReceiverWindow; }

    /**
     * Milliseconds by which the cookie has outlived its lifespan at the given time; 0 or less
     * while it is fresh.
     */
    public long getStaleness(long now)
    {
        // With timestamp 1000, lifespan 60000 and now 61500, the result is 500.
        return now - _timestamp - _lifespan;
    }

    public byte[] getBytes()
    {
        ByteCollection bytes = new ByteCollection();
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_localTag));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_localInitialTSN));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerTag));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerInitialTSN));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_peerReceiverWindow));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_outboundStreams));
        bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_inboundStreams));
        // The timestamp is the only field written in 8 bytes, at offset 24; the lifespan follows
        // in 4 bytes at offset 32.
        bytes.addRange(BitAssistant.getLongBytesNetwork(_timestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_lifespan));
        // The HMAC covers every field written so far, so changing any of the first 36 bytes makes
        // parseBytes reject the cookie.
        bytes.addRange(Crypto.getHmacSha1(SCTPAuxilary.getKey(), bytes.toArray()));
        return bytes.toArray();
    }

    /**
     * Null unless the bytes are a cookie that this process signed.
     */
    public static SCTPStateCookie parseBytes(byte[] bytes)
    {
        // The length check comes first so the sub-array reads stay inside the input. HMAC-SHA1
        // output is 20 bytes, which is why a cookie is 56 bytes.
        if (bytes == null || bytes.length != _length + 20
            || !BitAssistant.sequencesAreEqual(Crypto.getHmacSha1(SCTPAuxilary.getKey(), BitAssistant.subArray(bytes, 0, _length)), BitAssistant.subArray(bytes, _length, 20)))
        {
            return null;
        }
        return new SCTPStateCookie(BitAssistant.toLongFromIntegerNetwork(bytes, 0), BitAssistant.toLongFromIntegerNetwork(bytes, 4),
            BitAssistant.toLongFromIntegerNetwork(bytes, 8), BitAssistant.toLongFromIntegerNetwork(bytes, 12),
            BitAssistant.toLongFromIntegerNetwork(bytes, 16), BitAssistant.toIntegerFromShortNetwork(bytes, 20),
            BitAssistant.toIntegerFromShortNetwork(bytes, 22), BitAssistant.toLongNetwork(bytes, 24),
            BitAssistant.toLongFromIntegerNetwork(bytes, 32));
    }
}
