/*
 * Converts 16-bit PCM to one µ-law byte per sample and back, and sends each encoded frame whole as
 * one RTP payload.
 */
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * G.711 µ-law (PCMU): 8000 Hz mono, one byte per sample, 20 ms per packet.
 */
class PcmuCodec extends AudioCodec {
	private static final int bias = 0x84;
	private static final int clip = 32635;

	public PcmuCodec() {
		super(20);
	}

	static byte encodeSample(short sample) {
		// Widened to int, so negating -32768 cannot overflow.
		int pcm = sample;
		int sign = 0;
		if (pcm < 0) {
			pcm = -pcm;
			sign = 0x80;
		}
		// The bias keeps every value at or above 0x84, so the exponent search always finds a set
		// bit; the sum is at most 32767.
		pcm = Math.min(pcm, clip) + bias;
		int exponent = 7;
		// The exponent counts down from 7 to the highest set bit between bit 14 and bit 7. For
		// example, 1000 becomes 1132, giving exponent 3, mantissa 1 and code ~0x31 = 0xCE.
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		return (byte)~(sign | (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0F));
	}

	static short decodeSample(byte code) {
		int u = ~code & 0xFF;
		// 0xCE decodes to ((1 << 3) + 132) << 3 minus 132, which is 988 for the 1000 that was
		// encoded.
		int magnitude = ((((u & 0x0F) << 3) + bias) << ((u >> 4) & 0x07)) - bias;
		return (short)((u & 0x80) != 0 ? -magnitude : magnitude);
	}

	public byte[] encode(AudioBuffer buffer) {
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
