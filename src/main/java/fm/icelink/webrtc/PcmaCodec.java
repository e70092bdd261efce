/*
 * Converts 16-bit PCM to one A-law byte per sample and back, computing each sample by arithmetic,
 * and sends each encoded frame whole as one RTP payload.
 */
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * G.711 A-law (PCMA): 8000 Hz mono, one byte per sample, 20 ms per packet.
 */
class PcmaCodec extends AudioCodec {
	public PcmaCodec() {
		super(20);
	}

	static byte encodeSample(short sample) {
		// A-law codes 13-bit magnitudes; even bits are inverted on the wire (0x55)
		int pcm = sample >> 3;
		// Besides inverting the even bits, 0xD5 sets the sign bit for non-negative samples.
		int mask = 0xD5;
		if (pcm < 0) {
			// Ones' complement, so -1 maps to 0, and -4096 (from -32768) maps to 4095.
			pcm = -pcm - 1;
			mask = 0x55;
		}
		int segment = 0;
		// The segment is the smallest one with pcm below 32 << segment. For example, 1000 gives
		// pcm 125, segment 2 and step bits 15, so the code 0x2F is sent as 0xFA.
		while (segment < 8 && pcm >= (0x20 << segment)) {
			segment++;
		}
		if (segment == 8) {
			return (byte)(0x7F ^ mask);
		}
		int quantized = (pcm >> (segment < 2 ? 1 : segment)) & 0x0F;
		return (byte)(((segment << 4) | quantized) ^ mask);
	}

	static short decodeSample(byte code) {
		int a = (code ^ 0x55) & 0xFF;
		int segment = (a & 0x70) >> 4;
		// Rebuilds the step's midpoint on the 16-bit scale: 0xFA gives segment 2 and 504 << 1 =
		// 1008, close to the 1000 that was encoded.
		int magnitude = ((a & 0x0F) << 4) + (segment == 0 ? 8 : 0x108);
		if (segment > 1) {
			magnitude <<= segment - 1;
		}
		return (short)((a & 0x80) != 0 ? magnitude : -magnitude);
	}

	public byte[] encode(AudioBuffer buffer) {
		// Two input bytes per sample, so an odd trailing byte is ignored.
		byte[] encoded = new byte[buffer.getLength() / 2];
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = encodeSample(SoundUtility.readPcmShort(buffer.getData(), buffer.getIndex() + i * 2));
		}
		return encoded;
	}

	public AudioBuffer decode(byte[] data) {
		byte[] decoded = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			SoundUtility.writePcmShort(decodeSample(data[i]), decoded, i * 2);
		}
		return new AudioBuffer(decoded, 0, decoded.length);
	}

	public RTPPacket[] packetize(byte[] encodedFrame) {
		return new RTPPacket[] { new RTPPacket(encodedFrame) };
	}

	public byte[] depacketize(RTPPacket packet) {
		return packet.getPayload();
	}

	/**
	 * G.711 has no rate or state to adapt to receiver reports.
	 */
	public void processRTCP(RTCPPacket[] packets) {
	}

	public void destroy() {
	}
}
