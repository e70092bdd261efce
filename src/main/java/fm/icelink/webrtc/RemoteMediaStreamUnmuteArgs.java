package fm.icelink.webrtc;

/**
 * Arguments for a remote media stream that was unmuted.
 */
public interface RemoteMediaStreamUnmuteArgs {
}
