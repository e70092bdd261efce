/*
 * Pairs a payload protocol identifier with its bytes; the constructor stores the array it is
 * given, and getPayload returns that same array.
 */
package fm.icelink.webrtc;

/**
 * A data channel message waiting to be sent: its SCTP payload protocol identifier and bytes.
 */
class ReliableMessage {
	private long _payloadType;
	private byte[] _payload;

	public ReliableMessage(long payloadType, byte[] payload) {
		_payloadType = payloadType;
		_payload = payload;
	}

	public long getPPI() {
		return _payloadType;
	}

	public byte[] getPayload() {
		return _payload;
	}
}
