package fm.icelink.webrtc;

/**
 * Arguments raised once a get-media request has succeeded or failed.
 */
public class GetMediaCompleteArgs extends BaseMediaArgs {
}
