/*
 * Every method is empty, so frames passed to render are dropped; IncomingAudioRenderProvider
 * builds on this class.
 */
package fm.icelink.webrtc;

/**
 * An audio render provider that discards what it is given.
 */
public class NullAudioRenderProvider extends AudioRenderProvider {
	public void initialize(AudioRenderInitializeArgs args) {
	}

	public void render(AudioBuffer buffer) {
	}

	public void destroy() {
	}
}
