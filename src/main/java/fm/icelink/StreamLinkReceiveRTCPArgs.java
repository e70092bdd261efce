package fm.icelink;

/**
 * Provides data for the stream link receive RTCP event.
 */
public class StreamLinkReceiveRTCPArgs extends LinkReceiveRTCPArgs
{

	/**
	 * Set through the package-private setter after construction, so it is null until then.
	 */
	private Stream _negotiatedStream;
	/**
	 * Gets the negotiated stream.
	 */
	public Stream getNegotiatedStream()
	{
	    return _negotiatedStream;
	}
	void setNegotiatedStream(Stream value)
	{
	    _negotiatedStream = value;
	}
	
}
