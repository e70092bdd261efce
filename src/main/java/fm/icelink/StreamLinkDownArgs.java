/*
 * Link down arguments extended with the stream and its index, both set only from within this
 * package.
 */
package fm.icelink;

/**
 * Arguments of a stream's link down event.
 */
public class StreamLinkDownArgs extends LinkDownArgs
{
    private Stream _stream;
    private int _streamIndex;

    public Stream getStream() { return _stream; }
    void setStream(Stream value) { _stream = value; }
    public int getStreamIndex() { return _streamIndex; }
    void setStreamIndex(int value) { _streamIndex = value; }
}
