/*
 * Holds the negotiated streams; the array is stored and returned as given, and only this package
 * sets it.
 */
package fm.icelink;

/**
 * Arguments of the link up event: the streams both sides agreed on.
 */
public class LinkUpArgs extends BaseLinkArgs
{
    private Stream[] _negotiatedStreams;

    public Stream[] getNegotiatedStreams() { return _negotiatedStreams; }
    void setNegotiatedStreams(Stream[] value) { _negotiatedStreams = value; }
}
