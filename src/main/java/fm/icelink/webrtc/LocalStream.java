package fm.icelink.webrtc;

/**
 * A stream of local media, as handed to the callback of LocalMediaStream.initialize.
 */
public interface LocalStream {
}
