/*
 * Link up arguments extended with the local stream, its index and the stream agreed with the peer,
 * all set within this package.
 */
package fm.icelink;

/**
 * Arguments of a stream's link up event, with the stream the peer agreed on for this one.
 */
public class StreamLinkUpArgs extends LinkUpArgs
{
    private Stream _stream;
    private int _streamIndex;
    /**
     * Kept apart from _stream, so handlers can compare the local stream with the one the peer
     * agreed on.
     */
    private Stream _negotiatedStream;

    public Stream getStream() { return _stream; }
    void setStream(Stream value) { _stream = value; }
    public int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }
    public Stream getNegotiatedStream() { return _negotiatedStream; }
    void setNegotiatedStream(Stream value) { _negotiatedStream = value; }
}
