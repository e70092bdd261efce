/*
 * Tells an encoding codec instance apart from a decoding one.
 */
package fm.icelink.webrtc;

/**
 * What a codec instance is used for.
 */
public enum CodecUsage {
	Encoder,
	Decoder
}
