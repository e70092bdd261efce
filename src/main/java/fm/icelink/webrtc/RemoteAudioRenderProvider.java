/*
 * initialize creates this peer's encoding codec from the registration and subscribes an RTCP
 * listener that appends this link's packets to a list under the list's own lock;
 * dequeueRtcpPackets drains that list. render returns without sending while the codec is null, so
 * it must follow initialize. Each packet it makes goes through the static send, which the video
 * render provider also uses. destroy unsubscribes and releases the codec, skipping either step
 * that initialize never set up.
 */
package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkReceiveRTCPArgs;

import java.util.ArrayList;

/**
 * Sends a local audio track to one peer: the frames its encoder made for this registration go
 * out as RTP on the link, timestamped at the codec's clock rate. RTCP the peer sends back waits
 * in a queue for the encoder. Packets can be dropped or delayed on purpose to try out the far
 * end's jitter buffer.
 */
class RemoteAudioRenderProvider extends AudioRenderProvider {
	private Conference _conference;
	private Link _link;
	private AudioStream _stream;
	private StreamFormat _format;
	private AudioRegistration _registration;
	private AudioCodec _packetizer;
	/**
	 * RTP timestamp of the next frame, kept as a long and cut to 32 bits when set on a packet.
	 */
	private long _timestamp;
	private int _dropPacketProbability;
	private int _delayPacketProbability;
	private int _delayPacketMaximum;
	private boolean _bypassEncode;
	/**
	 * RTCP received from the peer and not yet dequeued. Both the listener and the dequeuing caller
	 * lock the list itself before touching it.
	 */
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
	private SingleAction<StreamLinkReceiveRTCPArgs> _onReceiveRTCP;

	public RemoteAudioRenderProvider(Conference conference, Link link, AudioStream stream, StreamFormat negotiatedFormat, AudioRegistration registration) {
		_conference = conference;
		_link = link;
		_stream = stream;
		_format = negotiatedFormat;
		_registration = registration;
	}

	public Conference getConference() {
		return _conference;
	}

	public Link getLink() {
		return _link;
	}

	public AudioRegistration getRegistration() {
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

	/**
	 * The RTCP packets received since the last call; null if none.
	 */
	public RTCPPacket[] dequeueRtcpPackets() {
		synchronized (_rtcpPackets) {
			if (_rtcpPackets.isEmpty()) {
				// Returns null rather than an empty array when nothing is queued.
				return null;
			}
			RTCPPacket[] packets = _rtcpPackets.toArray(new RTCPPacket[0]);
			_rtcpPackets.clear();
			return packets;
		}
	}

	public void initialize(AudioRenderInitializeArgs args) {
		_packetizer = _registration.createCodec(CodecUsage.Encoder, _conference, _link, _link.getPeerId(), _link.getPeerState());
		_onReceiveRTCP = new SingleAction<StreamLinkReceiveRTCPArgs>() {
			public void invoke(StreamLinkReceiveRTCPArgs e) {
				if (e.getLink() == _link) {
					synchronized (_rtcpPackets) {
						java.util.Collections.addAll(_rtcpPackets, e.getPackets());
					}
				}
			}
		};
		_stream.addOnLinkReceiveRTCP(_onReceiveRTCP);
	}

	/**
	 * Sends the buffer's encoded frames (with bypass, its raw bytes as one frame).
	 */
	public void render(AudioBuffer buffer) {
		// Frames come from the buffer's encodings under this registration's key; a null result,
		// like a missing codec, sends nothing.
		byte[][] frames = _bypassEncode ? new byte[][] { fm.BitAssistant.subArray(buffer.getData(), buffer.getIndex(), buffer.getLength()) } : buffer.getEncodedData(_registration.getKey());
		if (frames == null || _packetizer == null) {
			return;
		}
		for (byte[] frame : frames) {
			for (RTPPacket packet : _packetizer.packetize(frame)) {
				// Every packet of one frame carries the same timestamp.
				packet.setTimestamp(_timestamp & 0xFFFFFFFFL);
				send(_link, _stream, _format, packet, _dropPacketProbability, _delayPacketProbability, _delayPacketMaximum);
			}
			// Advances by the samples in one packet time: 48000 Hz at 20 ms gives 48000 * 20 /
			// 1000 = 960 per frame.
			_timestamp += (long)_registration.getClockRate() * _packetizer.getPacketTime() / 1000;
		}
	}

	/**
	 * Sends a packet on the link, unless it is dropped (dropProbability percent of packets) or
	 * held back up to delayMaximum ms (delayProbability percent).
	 */
	static void send(final Link link, final Stream stream, final StreamFormat format, RTPPacket packet, int dropProbability, int delayProbability, int delayMaximum) {
		// With a probability of 10, a packet is dropped when the draw out of 100 falls below 10.
		if (dropProbability > 0 && LockedRandomizer.next(100) < dropProbability) {
			return;
		}
		if (delayProbability > 0 && delayMaximum > 0 && LockedRandomizer.next(100) < delayProbability) {
			// The held packet is sent from a timer after 1 plus a random draw bounded by
			// delayMaximum ms. Packets sent after it can overtake it, which reorders them for the
			// far end.
			new TimeoutTimer(new SingleAction<Object>() {
				public void invoke(Object state) {
					link.sendRTP(stream, format, (RTPPacket)state);
				}
			}, packet).start(1 + LockedRandomizer.next(delayMaximum));
			return;
		}
		// A failed send is logged and the packet is lost; the caller is not told.
		try {
			link.sendRTP(stream, format, packet);
		} catch (Exception ex) {
			Log.error("Could not send RTP packet.", ex);
		}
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
