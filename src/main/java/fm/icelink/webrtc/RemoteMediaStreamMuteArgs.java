package fm.icelink.webrtc;

/**
 * Arguments for a remote media stream that was muted.
 */
public interface RemoteMediaStreamMuteArgs {
}
