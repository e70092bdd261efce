package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamLinkReceiveRTPArgs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Captures the video a peer sends: RED packets are unwrapped and lost packets rebuilt from
 * ULPFEC, the packets of a frame (one timestamp, the last marked) are put in sequence order and
 * depacketized, and the frame is decoded and raised. A frame that cannot be completed is
 * dropped; when the decoder then needs a key frame, a PLI asks the sender for one (unless PLI is
 * off).
 */
class RemoteVideoCaptureProvider extends VideoCaptureProvider {
	private Link _link;
	private VideoStream _stream;
	private int _streamIndex;
	private VideoCodec[] _decoders;
	private boolean _disablePLI;
	private boolean _bypassDecode;
	private SingleAction<StreamLinkReceiveRTPArgs> _onReceiveRTP;
	private int _redPayloadType = -1;
	private FecReceiver _fecReceiver;
	private long _highestSequenceNumber = -1;
	// sequence number after the last complete frame, -1 before the first
	private long _frameStart = -1;
	private long _frameTimestamp = -1;
	private TreeMap<Long, RTPPacket> _frame = new TreeMap<Long, RTPPacket>();
	private long _frameEnd = -1;
	// the last FEC packet's sequence number; a frame rebuilt from it completes after it came
	private long _fecSequenceNumber = -1;

	public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, int streamIndex, VideoCodec[] decoders, RemoteVideoRenderProvider sender, int jitterBufferLength, int jitterBufferMaxLength) {
		_link = link;
		_stream = stream;
		_streamIndex = streamIndex;
		_decoders = decoders;
	}

	public boolean getDisablePLI() {
		return _disablePLI;
	}

	public void setDisablePLI(boolean value) {
		_disablePLI = value;
	}

	public void setBypassDecode(boolean value) {
		_bypassDecode = value;
	}

	public void initialize(VideoCaptureInitializeArgs args) {
	}

	public boolean start() {
		int ulpfecPayloadType = -1;
		for (VideoCodec decoder : _decoders) {
			if ("red".equalsIgnoreCase(decoder.getEncodingName())) {
				_redPayloadType = decoder.getPayloadType();
			} else if ("ulpfec".equalsIgnoreCase(decoder.getEncodingName())) {
				ulpfecPayloadType = decoder.getPayloadType();
			}
		}
		if (_redPayloadType >= 0) {
			_fecReceiver = new FecReceiver(new SingleAction<FecRawPacket>() {
				public void invoke(FecRawPacket packet) {
					RTPPacket media = RTPPacket.parseBytes(Arrays.copyOf(packet.getData(), packet.getLength()));
					if (media != null) {
						assemble(media);
					}
				}
			});
		}
		final int fecPayloadType = ulpfecPayloadType;
		_onReceiveRTP = new SingleAction<StreamLinkReceiveRTPArgs>() {
			public void invoke(StreamLinkReceiveRTPArgs e) {
				if (e.getLink() == _link && e.getStreamIndex() == _streamIndex) {
					receive(e.getPacket(), fecPayloadType);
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
		for (VideoCodec decoder : _decoders) {
			decoder.destroyInternal();
		}
	}

	public String getLabel() {
		return "Remote Video (" + _link.getPeerId() + ")";
	}

	public String[] getDeviceNames() {
		return new String[] { getLabel() };
	}

	public int getFrontDeviceNumber() {
		return 0;
	}

	public int getRearDeviceNumber() {
		return 0;
	}

	public Object getPreviewControl() {
		return null;
	}

	synchronized void receive(RTPPacket packet, int fecPayloadType) {
		if (_fecReceiver != null && packet.getPayloadType() == _redPayloadType) {
			byte[] bytes = packet.getBytes();
			// FEC packets follow the frames they protect in the same numbering
			if (bytes.length > 12 && (bytes[12] & 0x7F) == fecPayloadType) {
				_fecSequenceNumber = extend(packet.getSequenceNumber());
				if (_fecSequenceNumber == _frameStart) {
					_frameStart++;
				}
			}
			if (_fecReceiver.addReceivedRedPacket(12, packet.getSequenceNumber(), bytes, bytes.length, fecPayloadType)) {
				_fecReceiver.processReceivedFec();
			}
		} else {
			assemble(packet);
		}
	}

	// the sequence number extended across 16-bit wraps
	private long extend(int sequenceNumber) {
		long extended = _highestSequenceNumber < 0 ? sequenceNumber : _highestSequenceNumber + (short)(sequenceNumber - (int)(_highestSequenceNumber & 0xFFFF));
		_highestSequenceNumber = Math.max(_highestSequenceNumber, extended);
		return extended;
	}

	private void assemble(RTPPacket packet) {
		long extended = extend(packet.getSequenceNumber());
		if (extended < _frameStart) {
			return;
		}
		if (packet.getTimestamp() != _frameTimestamp) {
			if (!_frame.isEmpty()) {
				dropped();
			}
			_frame.clear();
			_frameEnd = -1;
			_frameTimestamp = packet.getTimestamp();
		}
		_frame.put(extended, packet);
		if (packet.getMarker()) {
			_frameEnd = extended;
		}
		// complete: the marked packet and every one before it back to the frame's start
		long first = _frame.firstKey();
		if (_frameEnd < 0 || (_frameStart >= 0 && first != _frameStart) || _frameEnd - first + 1 != _frame.size()) {
			return;
		}
		VideoCodec decoder = decoder(packet.getPayloadType());
		_frameStart = Math.max(_frameEnd, _fecSequenceNumber) + 1;
		if (decoder == null) {
			Log.warn("Received video with a payload type that no decoder handles.");
		} else {
			ByteArrayOutputStream encoded = new ByteArrayOutputStream();
			for (RTPPacket part : _frame.values()) {
				byte[] data = decoder.depacketize(part);
				if (data != null) {
					encoded.write(data, 0, data.length);
				}
			}
			byte[] data = encoded.toByteArray();
			// bypassed, the frame is raised as it came, in one plane
			VideoBuffer buffer = _bypassDecode ? new VideoBuffer(0, 0, new VideoPlane(data)) : decoder.decodeInternal(data);
			if (buffer != null) {
				raiseFrame(buffer);
			} else {
				dropped();
			}
		}
		_frame.clear();
		_frameTimestamp = -1;
	}

	private VideoCodec decoder(int payloadType) {
		for (VideoCodec decoder : _decoders) {
			if (decoder.getPayloadType() == payloadType) {
				return decoder;
			}
		}
		return null;
	}

	private void dropped() {
		// start over at the next frame
		_frameStart = -1;
		VideoCodec decoder = decoder(_frame.firstEntry().getValue().getPayloadType());
		if (!_disablePLI && decoder != null && decoder.decoderNeedsKeyFrame()) {
			_link.sendRTCP(_stream, new RTCPPacket[] { new RTCPPliPacket(_frame.firstEntry().getValue().getSynchronizationSource()) });
		}
	}
}
