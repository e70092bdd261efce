package fm.icelink.webrtc;

/**
 * Arguments for a local media stream that was muted.
 */
public interface LocalMediaStreamMuteArgs {
}
