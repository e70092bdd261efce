/*
 * Fans each received audio frame out to the OutgoingAudioCaptureProvider instances registered on
 * it, which raise it as captured audio.
 */
package fm.icelink.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders received audio into every outgoing capture provider added to it, each getting its own
 * copy of the frame (encoders cache their output per buffer).
 */
public class IncomingAudioRenderProvider extends NullAudioRenderProvider {
	/**
	 * Copy-on-write, so providers can be added or removed while render is iterating; each render
	 * call sees the list as it was when its loop began.
	 */
	private CopyOnWriteArrayList<OutgoingAudioCaptureProvider> _outgoing = new CopyOnWriteArrayList<OutgoingAudioCaptureProvider>();

	public void addOutgoingCaptureProvider(OutgoingAudioCaptureProvider provider) {
		_outgoing.add(provider);
	}

	public void removeOutgoingCaptureProvider(OutgoingAudioCaptureProvider provider) {
		_outgoing.remove(provider);
	}

	public void render(AudioBuffer buffer) {
		for (OutgoingAudioCaptureProvider provider : _outgoing) {
			provider.sendFrame(new AudioBuffer(fm.BitAssistant.subArray(buffer.getData(), buffer.getIndex(), buffer.getLength())));
		}
	}
}
