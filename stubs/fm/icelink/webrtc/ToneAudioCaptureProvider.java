/*
 * Stand-in for a microphone (none on a headless machine): captures a sine tone, 20 ms frames of
 * 16-bit PCM at the clock rate and channel count it is initialized with, from a timer thread.
 */
package fm.icelink.webrtc;

public class ToneAudioCaptureProvider extends AudioCaptureProvider {
	private final double _frequency;
	private int _clockRate;
	private int _channels;
	private long _sample;
	private volatile Thread _thread;

	public ToneAudioCaptureProvider(double frequency) {
		_frequency = frequency;
	}

	public void initialize(AudioCaptureInitializeArgs args) {
		_clockRate = args.getClockRate();
		_channels = args.getChannels();
	}

	public boolean start() {
		_thread = new Thread() {
			public void run() {
				long next = System.nanoTime();
				while (_thread == this) {
					raiseFrame(nextFrame());
					next += 20000000L;
					long wait = (next - System.nanoTime()) / 1000000;
					if (wait > 0) {
						try {
							Thread.sleep(wait);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		_thread.setDaemon(true);
		_thread.start();
		return true;
	}

	private AudioBuffer nextFrame() {
		int samples = _clockRate / 50;
		byte[] data = new byte[samples * _channels * 2];
		for (int i = 0; i < samples; i++, _sample++) {
			short value = (short)(Math.sin(2 * Math.PI * _frequency * _sample / _clockRate) * 16000);
			for (int c = 0; c < _channels; c++) {
				SoundUtility.writePcmShort(value, data, (i * _channels + c) * 2);
			}
		}
		return new AudioBuffer(data, 0, data.length);
	}

	public void stop() {
		_thread = null;
	}

	public void destroy() {
		stop();
	}

	public String getLabel() {
		return "Tone (" + _frequency + " Hz)";
	}

	public String[] getDeviceNames() {
		return new String[] { getLabel() };
	}
}
