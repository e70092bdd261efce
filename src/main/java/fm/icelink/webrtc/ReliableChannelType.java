/*
 * Constant holders only; read as a signed Java byte, the unordered type is -128.
 */
package fm.icelink.webrtc;

/**
 * DCEP channel types (RFC 8832 section 8.2.2).
 */
class ReliableChannelType {
	public static byte getDataChannelReliable() {
		return 0x00;
	}

	public static byte getDataChannelReliableUnordered() {
		return (byte)0x80;
	}
}
