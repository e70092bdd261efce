package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * One message of an RTP data channel, as codecs encode and decode it.
 */
public class DataChannelBuffer extends Dynamic {
}
