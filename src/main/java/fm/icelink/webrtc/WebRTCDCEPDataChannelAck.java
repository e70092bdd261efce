/*
 * Has no fields: its whole wire form is the single type byte, and getMessageType returns the same
 * value.
 */
package fm.icelink.webrtc;

/**
 * DATA_CHANNEL_ACK: confirms a DATA_CHANNEL_OPEN.
 */
class WebRTCDCEPDataChannelAck extends WebRTCDCEPMessage {
	public int getMessageType() {
		return dataChannelAck;
	}

	public byte[] getBytes() {
		return new byte[] { dataChannelAck };
	}
}
