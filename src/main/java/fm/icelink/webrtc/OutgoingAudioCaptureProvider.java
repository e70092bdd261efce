/*
 * Inherits the null provider's no-op lifecycle, so frames come only from sendFrame; its single
 * device name is this label.
 */
package fm.icelink.webrtc;

/**
 * Captures the audio a distributor received: an IncomingAudioRenderProvider passes each frame
 * on through sendFrame.
 */
public class OutgoingAudioCaptureProvider extends NullAudioCaptureProvider {
	void sendFrame(AudioBuffer buffer) {
		raiseFrame(buffer);
	}

	public String getLabel() {
		return "Outgoing Audio";
	}
}
