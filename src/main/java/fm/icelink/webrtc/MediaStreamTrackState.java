/*
 * Two values: Live while the track carries media, Ended once it does not.
 */
package fm.icelink.webrtc;

/**
 * Whether a track still carries media.
 */
public enum MediaStreamTrackState {
	Live,
	Ended
}
