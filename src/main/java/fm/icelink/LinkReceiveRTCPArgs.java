package fm.icelink;

/// 
/// Information about an RTCP packet receive event.
/// 
public class LinkReceiveRTCPArgs extends BaseLinkArgs {

	/**
	 * Filled through package-private setters by the link before the event is raised.
	 */
	private RTCPPacket[] _packets;
	private Stream _stream;
	private int _streamIndex;

	/// 
	/// The received packets.
	/// 
	public RTCPPacket[] getPackets() {
		return _packets;
	}

	/// 
	/// The stream which received the packets.
	/// 
	public Stream getStream() {
		return _stream;
	}

	/// 
	/// The stream index which received the packets.
	/// 
	public int getStreamIndex() {
		return _streamIndex;
	}

	void setPackets(RTCPPacket[] packets) {
		_packets = packets;
	}

	void setStream(Stream stream) {
		_stream = stream;
	}

	void setStreamIndex(int streamIndex) {
		_streamIndex = streamIndex;
	}

}
