/*
 * Runs AndroidCapturer under Robolectric, where ShadowAudioRecord plays the microphone with a
 * source the test supplies. Each test grants or denies RECORD_AUDIO, sets the rate, channels or
 * audio source, and then calls initialize() and start(). A Recorder collects the captured buffers
 * and error messages, and the test thread polls it against a five-second deadline. tearDown stops
 * the last capturer and clears the shadow source, so one test's microphone cannot carry over into
 * the next.
 */
package fm.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

// fm.audio does not use the app, so its tests run under a plain Application
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidCapturerTest {

	static class Recorder implements CaptureEvent {
		final List<byte[]> captured = new ArrayList<>();
		final List<String> errors = new ArrayList<>();

		/**
		 * Copies only the window from index to index plus length, since those are the valid bytes
		 * of the data array. It is synchronized against count(), which the test thread calls.
		 */
		public synchronized void onAudioCaptured(Buffer buffer) {
			captured.add(Arrays.copyOfRange(buffer.getData(), buffer.getIndex(), buffer.getIndex() + buffer.getLength()));
		}
		public void onInfoMessageLogged(String message) { }
		public void onWarnMessageLogged(String message) { }
		public void onErrorMessageLogged(String message) { errors.add(message); }
		synchronized int count() { return captured.size(); }
	}

	private AndroidCapturer capturer;

	/**
	 * The permission is granted first because the constructor fails without it, as the last test
	 * shows. Gain control and noise suppression are switched off.
	 */
	private AndroidCapturer newCapturer() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		capturer = new AndroidCapturer(app);
		capturer.setUseAutomaticGainControl(false);
		capturer.setUseNoiseSuppressor(false);
		return capturer;
	}

	@After
	public void tearDown() {
		if (capturer != null) {
			capturer.stop();
		}
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void capturesTheMicrophoneInTwentyMillisecondChunks() throws Exception {
		// the microphone: a counting byte pattern
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (byte) i;
				}
				return size;
			}
		});
		Recorder events = new Recorder();
		newCapturer().setDesiredClockRate(16000);
		capturer.setDesiredChannels(1);
		capturer.initialize(events);
		assertTrue(capturer.start());
		assertEquals(16000, capturer.getClockRate());
		assertEquals(1, capturer.getChannels());
		long end = System.currentTimeMillis() + 5000;
		while (events.count() < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(events.count() >= 3);
		byte[] chunk = events.captured.get(0);
		// 20 ms at 16000 Hz mono is 320 samples, so 640 bytes means 2 bytes per sample.
		assertEquals(640, chunk.length);
		// The source fills every read with 0, 1, 2 and so on. Byte 200 holding 200 therefore shows
		// that the chunk starts at the beginning of a read and keeps its bytes in order.
		assertEquals((byte) 200, chunk[200]);
		assertTrue(events.errors.isEmpty());
	}

	@Test
	public void opensStereoWhenNoChannelCountIsSet() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				return size;
			}
		});
		Recorder events = new Recorder();
		newCapturer().setDesiredClockRate(16000);
		capturer.initialize(events);
		assertTrue(capturer.start());
		// With no desired channel count the capturer opens two channels, so a 20 ms chunk doubles
		// to 1280 bytes.
		assertEquals(2, capturer.getChannels());
		long end = System.currentTimeMillis() + 5000;
		while (events.count() < 1 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(events.count() >= 1);
		assertEquals(1280, events.captured.get(0).length);
	}

	@Test
	public void reportsWhatCannotBeOpened() {
		// without the permission nothing is opened
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		try {
			new AndroidCapturer(RuntimeEnvironment.getApplication());
			fail();
		} catch (Exception e) {
			// The exception message names the missing permission.
			assertTrue(e.getMessage().contains("android.permission.RECORD_AUDIO"));
		}

		// an unsupported rate is reported for each channel layout, then the next rate opens
		Recorder events = new Recorder();
		newCapturer().setDesiredClockRate(1000000);
		capturer.setDesiredChannels(1);
		capturer.initialize(events);
		assertTrue(capturer.start());
		// A rate of 1000000 cannot be opened, yet start() still succeeds, at 48000, after logging
		// the three errors listed below.
		assertEquals(48000, capturer.getClockRate());
		assertEquals(Arrays.asList("Audio capture format not supported: 1000000Hz, 1 channels",
				"Audio capture format not supported: 1000000Hz, 2 channels",
				"Audio capture format not supported: 1000000Hz, 1 channels"), events.errors);
		capturer.stop();

		// no device for the source: every format fails and start says so
		events = new Recorder();
		newCapturer().setAudioSource(9999);
		capturer.setDesiredClockRate(48000);
		capturer.initialize(events);
		assertFalse(capturer.start());
		// With an audio source value that no device backs, every attempt fails and logs one error,
		// and start() returns false.
		assertEquals(15, events.errors.size());
	}
}
