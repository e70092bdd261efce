/*
 * Lets a stream run without an audio device: initialize, stop and destroy do nothing, and start
 * always reports success.
 */
package fm.icelink.webrtc;

/**
 * An audio capture provider without a device: it starts, but captures nothing.
 */
public class NullAudioCaptureProvider extends AudioCaptureProvider {
	public void initialize(AudioCaptureInitializeArgs args) {
	}

	public boolean start() {
		return true;
	}

	public void stop() {
	}

	public void destroy() {
	}

	public String getLabel() {
		return "No Audio";
	}

	public String[] getDeviceNames() {
		// Built from getLabel(), so a subclass that overrides the label also changes this
		// one-entry list.
		return new String[] { getLabel() };
	}
}
