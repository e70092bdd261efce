/*
 * Holds the details of one received SCTP message for handlers: the channel index, the message, the
 * stream and the stream index. Each value has a public getter and a package-private setter, so
 * only code in fm.icelink can fill the object in.
 */
package fm.icelink;

public class LinkReceiveSCTPArgs extends BaseLinkArgs {

	/**
	 * Gets the channel index.
	 */
	public int getChannelIndex() {
		return _channelIndex;
	}
	private int _channelIndex;

	/**
	 * Gets the message.
	 */
	public SCTPMessage getMessage() {
		return _message;
	}
	private SCTPMessage _message;

	/**
	 * Gets the stream.
	 */
	public Stream getStream() {
		return _stream;
	}
	private Stream _stream;

	/**
	 * Gets the stream index.
	 */
	public int getStreamIndex() {
		return _streamIndex;
	}
	private int _streamIndex;

	void setChannelIndex(int value) {
		_channelIndex = value;
	}

	void setMessage(SCTPMessage value) {
		_message = value;
	}

	void setStream(Stream value) {
		_stream = value;
	}

	void setStreamIndex(int value) {
		_streamIndex = value;
	}
}
