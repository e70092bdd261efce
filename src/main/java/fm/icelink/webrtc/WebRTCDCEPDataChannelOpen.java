/*
 * Builds and reads the OPEN message. The 12-byte header holds the type, the channel type, the
 * zeroed priority and reliability, then the label length and protocol length, followed by the
 * UTF-8 label and protocol. parse is only reached through WebRTCDCEPMessage.parseBytes, which has
 * already matched the type byte.
 */
package fm.icelink.webrtc;

import fm.Encoding;
import fm.NetworkBuffer;

/**
 * DATA_CHANNEL_OPEN: asks the peer to open a channel on the SCTP stream it arrives on. Reliable
 * channels carry priority 0 and reliability parameter 0.
 */
class WebRTCDCEPDataChannelOpen extends WebRTCDCEPMessage {
	private byte _channelType;
	private String _label;
	private String _protocol;

	public WebRTCDCEPDataChannelOpen(byte channelType, String label, String protocol) {
		_channelType = channelType;
		// Null label or protocol becomes empty, so getBytes always has a string to encode and
		// writes a length of 0 for it.
		_label = label == null ? "" : label;
		_protocol = protocol == null ? "" : protocol;
	}

	public int getMessageType() {
		return dataChannelOpen;
	}

	public byte[] getBytes() {
		byte[] label = Encoding.getUTF8().getBytes(_label);
		byte[] protocol = Encoding.getUTF8().getBytes(_protocol);
		// For the label "chat" and no protocol, this is 12 + 4 + 0 = 16 bytes, with a label length
		// of 4 at offsets 8 and 9.
		byte[] bytes = new byte[12 + label.length + protocol.length];
		bytes[0] = dataChannelOpen;
		bytes[1] = _channelType;
		// priority (2 bytes) and reliability parameter (4 bytes) stay 0
		NetworkBuffer.writeData16(label.length, bytes, 8);
		NetworkBuffer.writeData16(protocol.length, bytes, 10);
		System.arraycopy(label, 0, bytes, 12, label.length);
		System.arraycopy(protocol, 0, bytes, 12 + label.length, protocol.length);
		return bytes;
	}

	static WebRTCDCEPDataChannelOpen parse(byte[] data, int offset) {
		// The fixed header is checked before its length fields are read, so a short buffer gives
		// null and not an exception.
		if (data.length < offset + 12) {
			return null;
		}
		int labelLength = NetworkBuffer.readData16(data, offset + 8);
		int protocolLength = NetworkBuffer.readData16(data, offset + 10);
		// A second check covers the declared label and protocol lengths before either string is
		// decoded.
		if (data.length < offset + 12 + labelLength + protocolLength) {
			return null;
		}
		// Only the channel type, label and protocol are read back; priority and reliability are
		// not kept, so re-encoding writes them as 0.
		return new WebRTCDCEPDataChannelOpen(data[offset + 1],
			Encoding.getUTF8().getString(data, offset + 12, labelLength),
			Encoding.getUTF8().getString(data, offset + 12 + labelLength, protocolLength));
	}
}
