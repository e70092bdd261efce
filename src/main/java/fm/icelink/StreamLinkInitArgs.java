/*
 * Link init arguments extended with the stream and its index, plus the peer id and state read
 * through from the link.
 */
package fm.icelink;

/**
 * Arguments of a stream's link init event.
 */
public class StreamLinkInitArgs extends LinkInitArgs
{
    private Stream _stream;
    private int _streamIndex;

    /**
     * The peer of the link.
     */
    public String getPeerId() { return getLink().getPeerId(); }
    /**
     * Delegates to the link, so getLink must be non-null when this is called.
     */
    public Object getPeerState() { return getLink().getPeerState(); }

    public Stream getStream() { return _stream; }
    void setStream(Stream value) { _stream = value; }
    public int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }
}
