/*
 * Two values only: a track carries either audio or video.
 */
package fm.icelink.webrtc;

/**
 * The kind of media a track carries.
 */
public enum MediaStreamTrackKind {
	Audio,
	Video
}
