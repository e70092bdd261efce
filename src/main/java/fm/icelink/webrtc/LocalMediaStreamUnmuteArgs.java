package fm.icelink.webrtc;

/**
 * Arguments for a local media stream that was unmuted.
 */
public interface LocalMediaStreamUnmuteArgs {
}
