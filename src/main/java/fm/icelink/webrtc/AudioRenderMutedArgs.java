/*
 * Carries the render provider that was muted, as one plain settable field.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for an audio render provider that was muted.
 */
public class AudioRenderMutedArgs extends Dynamic {
	private AudioRenderProvider _renderProvider;
	public AudioRenderProvider getRenderProvider() {
		return _renderProvider;
	}
	public void setRenderProvider(AudioRenderProvider value) {
		_renderProvider = value;
	}
}
