/*
 * Carries one received RTP packet to link listeners, along with its stream, the stream format
 * whose payload type matched the packet (null if none did), and the stream's index.
 */
package fm.icelink;

public class LinkReceiveRTPArgs extends BaseLinkArgs {

	private RTPPacket _packet;
	private Stream _stream;
	private StreamFormat _streamFormat;
	private int _streamIndex;

	public RTPPacket getPacket() {
		return _packet;
	}

	public Stream getStream() {
		return _stream;
	}

	public StreamFormat getStreamFormat() {
		return _streamFormat;
	}

	public int getStreamIndex() {
		return _streamIndex;
	}

	void setPacket(RTPPacket packet) {
		_packet = packet;
	}

	void setStream(Stream stream) {
		_stream = stream;
	}

	void setStreamFormat(StreamFormat streamFormat) {
		_streamFormat = streamFormat;
	}

	void setStreamIndex(int streamIndex) {
		_streamIndex = streamIndex;
	}

}
