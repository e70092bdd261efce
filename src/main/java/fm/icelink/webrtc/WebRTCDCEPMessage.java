/*
 * Maps the first byte of a message to its type. ACK is built from nothing, OPEN is parsed from the
 * following bytes, and any other byte gives null, as does a null buffer or an offset past its end.
 */
package fm.icelink.webrtc;

/**
 * A message of the WebRTC data channel establishment protocol (DCEP, RFC 8832), sent with
 * payload protocol identifier 50.
 */
abstract class WebRTCDCEPMessage {
	/**
	 * Type values on the wire; parseBytes compares them with the first byte, and each subclass
	 * writes one as its first byte.
	 */
	static final byte dataChannelAck = 0x02;
	static final byte dataChannelOpen = 0x03;

	/**
	 * The message type on the wire.
	 */
	public abstract int getMessageType();

	/**
	 * The whole message as sent, starting with its type byte.
	 */
	public abstract byte[] getBytes();

	/**
	 * Reads an OPEN or ACK message starting at offset; null if it is neither or is cut short.
	 */
	public static WebRTCDCEPMessage parseBytes(byte[] data, int offset) {
		if (data == null || data.length <= offset) {
			return null;
		}
		if (data[offset] == dataChannelAck) {
			return new WebRTCDCEPDataChannelAck();
		}
		if (data[offset] == dataChannelOpen) {
			return WebRTCDCEPDataChannelOpen.parse(data, offset);
		}
		return null;
	}
}
