/*
 * Passes bytes through the video codec interface unchanged. encode copies the plane's
 * index..length range, decode wraps a payload in a 0 by 0 buffer, and each payload becomes exactly
 * one RTP packet. It never asks for a key frame, and it ignores RTCP and destroy.
 */
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * The ULPFEC (RFC 5109) format, registered so that SDP offers it: FecProducer and FecReceiver
 * protect and recover the media inside RED. As a codec it passes the bytes through unchanged
 * (decoded, in one plane).
 */
class UlpFecCodec extends VideoCodec {
	public byte[] encode(VideoBuffer buffer) {
		VideoPlane plane = buffer.getPlane();
		return fm.BitAssistant.subArray(plane.getData(), plane.getIndex(), plane.getLength());
	}

	public VideoBuffer decode(byte[] payload) {
		return new VideoBuffer(0, 0, new VideoPlane(payload));
	}

	public RTPPacket[] packetize(byte[] payload) {
		return new RTPPacket[] { new RTPPacket(payload) };
	}

	public byte[] depacketize(RTPPacket packet) {
		return packet.getPayload();
	}

	public boolean decoderNeedsKeyFrame() {
		return false;
	}

	public void processRTCP(RTCPPacket[] packets) {
	}

	public void destroy() {
	}
}
