/*
 * Adapts each AudioBuffer to an fm.audio Buffer by data, index and length and hands it to
 * AndroidRenderer, forwarding the renderer's log messages to fm.Log at info and debug level.
 */
package fm.icelink.webrtc;

import fm.Log;
import fm.audio.AndroidRenderer;
import fm.audio.Buffer;
import fm.audio.RenderEvent;

/**
 * Plays audio on the device speaker through fm.audio's AndroidRenderer, in the clock rate and
 * channels it is initialized with.
 */
public class AndroidAudioRenderProvider extends AudioRenderProvider {
	private final AndroidRenderer _renderer = new AndroidRenderer();

	/**
	 * Clock rate and channels are fixed here, and render passes bytes on unchanged, so later
	 * buffers must already be in this format.
	 */
	public void initialize(AudioRenderInitializeArgs args) {
		_renderer.initialize(new RenderEvent() {
			public void onInfoMessageLogged(String message) {
				Log.info(message);
			}

			public void onDebugMessageLogged(String message) {
				Log.debug(message);
			}
		}, args.getClockRate(), args.getChannels());
	}

	public void render(AudioBuffer buffer) {
		_renderer.render(new Buffer(buffer.getData(), buffer.getIndex(), buffer.getLength()));
	}

	public void destroy() {
		// The renderer's playback thread only runs once it is initialized; destroy waits for it.
		if (getIsInitialized()) {
			_renderer.destroy();
		}
	}
}
