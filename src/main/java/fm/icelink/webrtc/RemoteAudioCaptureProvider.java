/*
 * start subscribes a listener that passes only this link's packets for this stream index to
 * receive. receive runs under the object's lock: it numbers each packet, stores it in a map
 * ordered by that number, then drains the map through play or conceal. Both of these feed
 * raiseFrame and leave the frame they raised as the base for the next concealment. stop removes
 * the listener, and destroy releases every decoder.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamLinkReceiveRTPArgs;

import java.util.TreeMap;

/**
 * Captures the audio a peer sends: RTP from the link goes through a reorder (jitter) buffer to
 * the decoder of its payload type, and the decoded frames are raised in sequence order. A packet
 * that is still missing when the buffer holds the jitter buffer length after it is concealed by
 * repeating the last frame at half the level (unless PLC is off); gaps longer than the maximum
 * jitter buffer length are skipped.
 */
class RemoteAudioCaptureProvider extends AudioCaptureProvider {
	private Link _link;
	private AudioStream _stream;
	private int _streamIndex;
	private AudioCodec[] _decoders;
	private int _jitterBufferLength;
	private int _jitterBufferMaxLength;
	private boolean _disablePLC;
	private boolean _bypassDecode;
	private SingleAction<StreamLinkReceiveRTPArgs> _onReceiveRTP;
	/**
	 * Packets waiting to be played, keyed by extended sequence number so firstKey is always the
	 * earliest.
	 */
	private TreeMap<Long, RTPPacket> _packets = new TreeMap<Long, RTPPacket>();
	private long _highestSequenceNumber = -1;
	/**
	 * Extended number expected next; it stays -1 until the first packet plays, which lets that
	 * first packet play at once.
	 */
	private long _nextSequenceNumber = -1;
	private AudioBuffer _lastFrame;

	public RemoteAudioCaptureProvider(Link link, Stream negotiatedStream, AudioStream stream, int streamIndex, AudioCodec[] decoders, RemoteAudioRenderProvider sender, int jitterBufferLength, int jitterBufferMaxLength) {
		_link = link;
		_stream = stream;
		_streamIndex = streamIndex;
		_decoders = decoders;
		_jitterBufferLength = jitterBufferLength;
		_jitterBufferMaxLength = jitterBufferMaxLength;
	}

	public boolean getDisablePLC() {
		return _disablePLC;
	}

	public void setDisablePLC(boolean value) {
		_disablePLC = value;
	}

	public void setBypassDecode(boolean value) {
		_bypassDecode = value;
	}

	public void initialize(AudioCaptureInitializeArgs args) {
	}

	public boolean start() {
		_onReceiveRTP = new SingleAction<StreamLinkReceiveRTPArgs>() {
			public void invoke(StreamLinkReceiveRTPArgs e) {
				if (e.getLink() == _link && e.getStreamIndex() == _streamIndex) {
					receive(e.getPacket());
				}
			}
		};
		_stream.addOnLinkReceiveRTP(_onReceiveRTP);
		return true;
	}

	public void stop() {
		_stream.removeOnLinkReceiveRTP(_onReceiveRTP);
	}

	public void destroy() {
		for (AudioCodec decoder : _decoders) {
			decoder.destroyInternal();
		}
	}

	public String getLabel() {
		return "Remote Audio (" + _link.getPeerId() + ")";
	}

	public String[] getDeviceNames() {
		return new String[] { getLabel() };
	}

	private int getPacketTime() {
		// Packet duration in ms, taken from the first decoder. It falls back to 20 when there are
		// no decoders or the first reports none, and both buffer depths are divided by it.
		return _decoders.length > 0 && _decoders[0].getPacketTime() > 0 ? _decoders[0].getPacketTime() : 20;
	}

	synchronized void receive(RTPPacket packet) {
		// extend the 16-bit sequence number across wraps
		int sequenceNumber = packet.getSequenceNumber();
		long extended = sequenceNumber;
		if (_highestSequenceNumber >= 0) {
			// The signed 16-bit difference from the highest number picks the nearest place:
			// highest 65535 and sequence 2 give (short)(2 - 65535) = 3, so 65538; a late 65530
			// against highest 65538 gives -8, so 65530.
			extended = _highestSequenceNumber + (short)(sequenceNumber - (int)(_highestSequenceNumber & 0xFFFF));
		}
		_highestSequenceNumber = Math.max(_highestSequenceNumber, extended);
		if (_nextSequenceNumber >= 0 && extended < _nextSequenceNumber) {
			// too late: its place has been played
			return;
		}
		_packets.put(extended, packet);

		// Number of packets to hold before a gap is given up on: length 100 at 20 ms gives 5, and
		// never less than 1.
		int depth = Math.max(1, _jitterBufferLength / getPacketTime());
		while (!_packets.isEmpty()) {
			long first = _packets.firstKey();
			// A gap at the head waits while no more than depth packets are held: with depth 5,
			// expecting 10 while holding 11 to 15 waits, and a sixth packet forces 11 out after
			// concealing 10.
			if (_nextSequenceNumber >= 0 && first != _nextSequenceNumber && _packets.size() <= depth) {
				break;
			}
			// A maximum of 200 at 20 ms allows a gap of up to 10 numbers to be concealed, one
			// frame per missing number.
			if (_nextSequenceNumber >= 0 && first - _nextSequenceNumber <= _jitterBufferMaxLength / getPacketTime()) {
				for (long missing = _nextSequenceNumber; missing < first; missing++) {
					conceal();
				}
			}
			play(_packets.remove(first));
			// Moving the expected number past the played one is what makes any later arrival with
			// a lower number count as too late.
			_nextSequenceNumber = first + 1;
		}
	}

	private void play(RTPPacket packet) {
		AudioCodec decoder = null;
		// There is no break, so when several decoders share a payload type the last one is used.
		for (AudioCodec codec : _decoders) {
			if (codec.getPayloadType() == packet.getPayloadType()) {
				decoder = codec;
			}
		}
		if (decoder == null) {
			Log.warn("Received audio with a payload type that no decoder handles.");
			return;
		}
		byte[] data = decoder.depacketize(packet);
		// With bypass, the depacketized bytes are raised undecoded. A null decode raises nothing
		// and keeps the previous last frame.
		AudioBuffer frame = _bypassDecode ? new AudioBuffer(data, 0, data.length) : decoder.decodeInternal(data);
		if (frame != null) {
			_lastFrame = frame;
			raiseFrame(new AudioBuffer(fm.BitAssistant.subArray(frame.getData(), frame.getIndex(), frame.getLength())));
		}
	}

	private void conceal() {
		if (_disablePLC || _lastFrame == null) {
			return;
		}
		// Each concealment halves every 16-bit sample of the last frame and keeps the result as
		// the new last frame, so a sample of 1000 repeats as 500, then 250. An odd trailing byte
		// is left unchanged.
		byte[] data = fm.BitAssistant.subArray(_lastFrame.getData(), _lastFrame.getIndex(), _lastFrame.getLength());
		for (int i = 0; i + 1 < data.length; i += 2) {
			SoundUtility.writePcmShort((short)(SoundUtility.readPcmShort(data, i) / 2), data, i);
		}
		_lastFrame = new AudioBuffer(data, 0, data.length);
		raiseFrame(new AudioBuffer(fm.BitAssistant.subArray(data, 0, data.length)));
	}
}
