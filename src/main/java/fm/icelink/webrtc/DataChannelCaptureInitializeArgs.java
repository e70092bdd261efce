package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for initializing a data channel capture provider.
 */
public class DataChannelCaptureInitializeArgs extends Dynamic {
}
