/*
 * Three states; a new channel starts in whatever state its constructor is given.
 */
package fm.icelink.webrtc;

/**
 * Where a reliable data channel is in the DCEP open handshake (RFC 8832).
 */
enum ReliableChannelState {
	Closed,
	Requested,
	Open
}
