/*
 * initialize makes the encoding codec and keeps the RED and ULPFEC formats only when both were
 * negotiated and FEC is allowed. It also subscribes receiveRtcp, which queues the peer's RTCP and
 * updates the loss figure from its report blocks. render reads that figure once per frame to
 * decide on protection and stamps each packet with its own timestamp and sequence number. It hands
 * everything to the shared send in RemoteAudioRenderProvider for optional drop and delay. destroy
 * unsubscribes and releases the codec.
 */
package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.LockedRandomizer;
import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkReceiveRTCPArgs;

import java.util.ArrayList;

/**
 * Sends a local video track to one peer: each encoded frame is packetized by the codec and sent
 * as RTP, timestamped at the codec's clock rate. When the peer agreed to RED and ULPFEC and FEC is
 * not disabled, every packet goes out in RED, and once the loss the peer reports reaches the
 * trigger percentage, ULPFEC packets protecting the frames follow in RED as well. RTCP the peer
 * sends back (a PLI asking for a key frame, for one) waits in a queue for the encoder.
 */
class RemoteVideoRenderProvider extends VideoRenderProvider {
	private Conference _conference;
	private Link _link;
	private VideoStream _stream;
	private StreamFormat _format;
	private StreamFormat[] _negotiatedFormats;
	private VideoRegistration _registration;
	private boolean _disableFEC;
	private VideoCodec _packetizer;
	private StreamFormat _redFormat;
	private StreamFormat _fecFormat;
	private FecProducer _fecProducer;
	/**
	 * Sequence numbers are assigned here, not by the codec; the first is a random value below
	 * 0x8000, and they wrap after 0xFFFF.
	 */
	private int _sequenceNumber = LockedRandomizer.next(0x8000);
	/**
	 * Reference point for timestamps, taken at construction.
	 */
	private long _start = System.nanoTime();
	/**
	 * Latest reported loss in percent, from 0 to 99.
	 */
	private int _percentLoss;
	private int _percentLossToTriggerFEC;
	private int _dropPacketProbability;
	private int _delayPacketProbability;
	private int _delayPacketMaximum;
	private boolean _bypassEncode;
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
	private SingleAction<StreamLinkReceiveRTCPArgs> _onReceiveRTCP;

	public RemoteVideoRenderProvider(Conference conference, Link link, VideoStream stream, StreamFormat selectedFormat, StreamFormat[] negotiatedFormats, VideoRegistration registration, boolean disableFEC) {
		_conference = conference;
		_link = link;
		_stream = stream;
		_format = selectedFormat;
		_negotiatedFormats = negotiatedFormats;
		_registration = registration;
		_disableFEC = disableFEC;
	}

	public Conference getConference() {
		return _conference;
	}

	public Link getLink() {
		return _link;
	}

	public VideoRegistration getRegistration() {
		return _registration;
	}

	public void setDropPacketProbability(int value) {
		_dropPacketProbability = value;
	}

	public void setDelayPacketProbability(int value) {
		_delayPacketProbability = value;
	}

	public void setDelayPacketMaximum(int value) {
		_delayPacketMaximum = value;
	}

	public boolean getBypassEncode() {
		return _bypassEncode;
	}

	public void setBypassEncode(boolean value) {
		_bypassEncode = value;
	}

	public void setPercentLossToTriggerFEC(int value) {
		_percentLossToTriggerFEC = value;
	}

	public Object getControl() {
		return null;
	}

	/**
	 * The RTCP packets received since the last call; null if none.
	 */
	public RTCPPacket[] dequeueRtcpPackets() {
		synchronized (_rtcpPackets) {
			if (_rtcpPackets.isEmpty()) {
				return null;
			}
			RTCPPacket[] packets = _rtcpPackets.toArray(new RTCPPacket[0]);
			_rtcpPackets.clear();
			return packets;
		}
	}

	public void initialize(VideoRenderInitializeArgs args) {
		_packetizer = _registration.createCodec(CodecUsage.Encoder, _conference, _link, _link.getPeerId(), _link.getPeerState());
		if (!_disableFEC) {
			for (StreamFormat format : _negotiatedFormats) {
				if ("red".equalsIgnoreCase(format.getEncodingName())) {
					_redFormat = format;
				} else if ("ulpfec".equalsIgnoreCase(format.getEncodingName())) {
					_fecFormat = format;
				}
			}
			if (_redFormat != null && _fecFormat != null) {
				_fecProducer = new FecProducer(new FecContext());
			} else {
				// Without ULPFEC, RED is dropped too, so packets go out plain.
				_redFormat = null;
			}
		}
		_onReceiveRTCP = new SingleAction<StreamLinkReceiveRTCPArgs>() {
			public void invoke(StreamLinkReceiveRTCPArgs e) {
				if (e.getLink() == _link) {
					receiveRtcp(e.getPackets());
				}
			}
		};
		_stream.addOnLinkReceiveRTCP(_onReceiveRTCP);
	}

	private void receiveRtcp(RTCPPacket[] packets) {
		synchronized (_rtcpPackets) {
			for (RTCPPacket packet : packets) {
				_rtcpPackets.add(packet);
				if (packet instanceof RTCPReportPacket && ((RTCPReportPacket)packet).getReportBlocks() != null) {
					// A fraction of 64 gives 64 * 100 / 256 = 25 percent; with several blocks, the
					// last one read wins.
					for (RTCPReportBlock block : ((RTCPReportPacket)packet).getReportBlocks()) {
						// the fraction lost (in 256ths) is the report block's fifth byte
						_percentLoss = (block.getBytes()[4] & 0xFF) * 100 / 256;
					}
				}
			}
		}
	}

	/**
	 * Sends the buffer's encoded frame (with bypass, its first plane as it is).
	 */
	public void render(VideoBuffer buffer) {
		byte[] frame = _bypassEncode ? BitAssistant.subArray(buffer.getPlane().getData(), buffer.getPlane().getIndex(), buffer.getPlane().getLength()) : buffer.getEncodedData(_registration.getKey());
		if (frame == null || _packetizer == null) {
			return;
		}
		// Milliseconds since construction times the clock rate: 1500 ms at 90000 Hz gives 135000,
		// cut to 32 bits.
		long timestamp = ((System.nanoTime() - _start) / 1000000 * _registration.getClockRate() / 1000) & 0xFFFFFFFFL;
		// With a trigger of 0, protection is on whenever FEC is set up, even with no loss.
		boolean protect = _fecProducer != null && _percentLoss >= _percentLossToTriggerFEC;
		if (protect) {
			// The FEC rate is out of 255: 10 percent loss gives 10 * 2 * 255 / 100 = 51, and the
			// result is kept between 1 and 255.
			FecProtectionParameters parameters = new FecProtectionParameters();
			// twice the reported loss, so a lost FEC packet is covered too
			parameters.setFecRate(Math.min(255, Math.max(1, _percentLoss * 2 * 255 / 100)));
			parameters.setMaxFecFrames(3);
			_fecProducer.setFecParameters(parameters, 0);
		}
		for (RTPPacket packet : _packetizer.packetize(frame)) {
			packet.setTimestamp(timestamp);
			packet.setSequenceNumber(nextSequenceNumber());
			if (_redFormat == null) {
				send(_format, packet);
				continue;
			}
			// The media payload type is set before building, so the RED block names the real codec
			// while the outer packet goes out with the RED format.
			packet.setPayloadType((byte)_format.getPayloadType());
			byte[] bytes = packet.getBytes();
			// The bytes after the 12-byte header are wrapped as RED. toRtp then strips the RED
			// packet's own 12-byte header and reapplies this packet's number, timestamp and
			// marker.
			FecRedPacket red = _fecProducer.buildRedPacket(bytes, bytes.length - 12, 12, _redFormat.getPayloadType());
			send(_redFormat, toRtp(red, packet.getSequenceNumber(), timestamp, packet.getMarker()));
			if (protect) {
				// Only protected frames feed the FEC producer, using the same bytes that went out
				// in RED.
				_fecProducer.addRtpPacketAndGenerateFec(bytes, bytes.length - 12, 12);
			}
		}
		// FEC packets take fresh numbers right after the frame's media packets, carry the frame's
		// timestamp and no marker; the receiver steps over them by that order.
		while (protect && _fecProducer.getFecAvailable()) {
			int sequenceNumber = nextSequenceNumber();
			send(_redFormat, toRtp(_fecProducer.getFecPacket(_redFormat.getPayloadType(), _fecFormat.getPayloadType(), sequenceNumber, 12), sequenceNumber, timestamp, false));
		}
	}

	private int nextSequenceNumber() {
		int sequenceNumber = _sequenceNumber;
		_sequenceNumber = (_sequenceNumber + 1) & 0xFFFF;
		return sequenceNumber;
	}

	private static RTPPacket toRtp(FecRedPacket red, int sequenceNumber, long timestamp, boolean marker) {
		RTPPacket packet = new RTPPacket(BitAssistant.subArray(red.getData(), 12, red.getLength() - 12));
		packet.setSequenceNumber(sequenceNumber);
		packet.setTimestamp(timestamp);
		packet.setMarker(marker);
		return packet;
	}

	private void send(StreamFormat format, RTPPacket packet) {
		RemoteAudioRenderProvider.send(_link, _stream, format, packet, _dropPacketProbability, _delayPacketProbability, _delayPacketMaximum);
	}

	public void destroy() {
		if (_onReceiveRTCP != null) {
			_stream.removeOnLinkReceiveRTCP(_onReceiveRTCP);
		}
		if (_packetizer != null) {
			_packetizer.destroy();
		}
	}
}
