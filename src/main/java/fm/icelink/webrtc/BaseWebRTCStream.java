/*
 * Every subclass gets EncryptionMode.Default. When offerDtls is false, the DTLS offer is left as
 * the base Stream sets it rather than turned off.
 */
package fm.icelink.webrtc;

import fm.icelink.EncryptionMode;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

/**
 * A stream as WebRTC peers expect it: default encryption, RTP and RTCP on one port, and DTLS
 * keying offered when asked for (SCTP streams always offer it).
 */
public class BaseWebRTCStream extends Stream {
	public BaseWebRTCStream(StreamType type, StreamProtocol protocol, StreamFormat[] formats, boolean offerDtls) {
		super(type, protocol, formats, EncryptionMode.Default);
		if (offerDtls) {
			setOfferDtls(true);
		}
	}
}
