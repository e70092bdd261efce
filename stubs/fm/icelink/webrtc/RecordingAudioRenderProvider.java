/*
 * Stand-in for a speaker (none on a headless machine): keeps every rendered 16-bit PCM frame, in
 * the clock rate and channel count it is initialized with, for reading back.
 */
package fm.icelink.webrtc;

import java.io.ByteArrayOutputStream;

public class RecordingAudioRenderProvider extends AudioRenderProvider {
	private final ByteArrayOutputStream _recorded = new ByteArrayOutputStream();
	private int _clockRate;

	public void initialize(AudioRenderInitializeArgs args) {
		_clockRate = args.getClockRate();
	}

	public int getRecordedClockRate() {
		return _clockRate;
	}

	public void render(AudioBuffer buffer) {
		synchronized (_recorded) {
			_recorded.write(buffer.getData(), buffer.getIndex(), buffer.getLength());
		}
	}

	public byte[] getRecorded() {
		synchronized (_recorded) {
			return _recorded.toByteArray();
		}
	}

	public void destroy() {
	}
}
