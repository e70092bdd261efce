/*
 * Wraps an AndroidCapturer. initialize passes on the desired format and routes captured buffers
 * and log messages. start begins capture and then decides whether resampling is needed, and each
 * captured buffer is converted before it is raised as a frame. initialize must run before start,
 * because start reads the clock rate the capturer actually opened.
 */
package fm.icelink.webrtc;

import android.content.Context;

import fm.Log;
import fm.audio.AndroidCapturer;
import fm.audio.Buffer;
import fm.audio.CaptureEvent;

/**
 * Captures the device microphone through fm.audio's AndroidCapturer. When the device opens
 * another format than the desired one, the audio is converted to the desired channels and
 * resampled to the desired clock rate.
 */
public class AndroidAudioCaptureProvider extends AudioCaptureProvider {
	private final AndroidCapturer _capturer;
	/**
	 * Null when the device rate already equals the desired rate. start sets it and the capture
	 * callback reads it.
	 */
	private Resampler _resampler;

	// Needs android.permission.RECORD_AUDIO; without it the constructor throws.
	public AndroidAudioCaptureProvider(Context context) {
		_capturer = new AndroidCapturer(context);
	}

	public void initialize(AudioCaptureInitializeArgs args) {
		_capturer.setDesiredClockRate(args.getClockRate());
		_capturer.setDesiredChannels(args.getChannels());
		_capturer.initialize(new CaptureEvent() {
			public void onAudioCaptured(Buffer buffer) {
				AudioBuffer audio = new AudioBuffer(buffer.getData(), buffer.getIndex(), buffer.getLength());
				// A frame is raised only when the conversion reports success; on false the buffer
				// is dropped.
				if (Resampler.resampleAndConvert(audio, _resampler, _capturer.getChannels(), getDesiredChannels())) {
					raiseFrame(audio);
				}
			}

			public void onInfoMessageLogged(String message) {
				Log.info(message);
			}

			public void onWarnMessageLogged(String message) {
				Log.warn(message);
			}

			public void onErrorMessageLogged(String message) {
				Log.error(message);
			}
		});
	}

	public boolean start() {
		if (!_capturer.start()) {
			return false;
		}
		// Example: a device opened at 44100 Hz when 48000 Hz is desired gets a 44100-to-48000
		// resampler, while a device opened at 48000 Hz gets none.
		_resampler = _capturer.getClockRate() == getDesiredClockRate() ? null : new Resampler(_capturer.getClockRate(), getDesiredClockRate());
		return true;
	}

	public void stop() {
		_capturer.stop();
	}

	public void destroy() {
		_capturer.destroy();
	}

	public String getLabel() {
		return _capturer.getLabel();
	}

	public String[] getDeviceNames() {
		return _capturer.getDeviceNames();
	}
}
