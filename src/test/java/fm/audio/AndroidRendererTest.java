/*
 * Plays audio through AndroidRenderer under Robolectric, whose ShadowAudioTrack passes every
 * written byte array to a listener that appends it to one stream. The first test renders 300 ms of
 * non-zero audio and then 500 ms of zeros, and waits until more than 12000 bytes have been played.
 * It then checks the played bytes and the overrun and underrun debug messages. The second test
 * checks that destroy() returns without a prior initialize().
 */
package fm.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

// fm.audio does not use the app, so its tests run under a plain Application
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidRendererTest {

	@Test
	public void playsWhatIsRenderedAfterTwoHundredMilliseconds() throws Exception {
		// The audio thread writes the stream and the test reads it, so every access locks on the
		// stream.
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(speaker);
		final List<String> debug = new ArrayList<>();
		AndroidRenderer renderer = new AndroidRenderer();
		renderer.initialize(new RenderEvent() {
			public void onInfoMessageLogged(String message) { }
			public synchronized void onDebugMessageLogged(String message) { debug.add(message); }
		}, 8000, 1);

		// 300 ms of audio at 8000 Hz mono, then 500 ms more that overruns the 400 ms ring buffer
		byte[] audio = new byte[4800];
		for (int i = 0; i < audio.length; i++) {
			// Values run from 1 to 100 and are never 0, so the first non-zero played byte marks
			// where the rendered audio begins.
			audio[i] = (byte) (1 + i % 100);
		}
		renderer.render(new Buffer(audio, 0, audio.length));
		// At 8000 Hz mono with 2-byte samples, playback uses 16 bytes per ms: 4800 bytes is 300 ms
		// and these 8000 bytes are 500 ms, the amount the overrun message reports as dropped.
		renderer.render(new Buffer(new byte[8000], 0, 8000));
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			synchronized (played) {
				if (played.size() > 12000) break;
			}
			Thread.sleep(10);
		}
		renderer.destroy();
		ShadowAudioTrack.removeAudioDataListener(speaker);

		byte[] out;
		synchronized (played) {
			out = played.toByteArray();
		}
		// silence until the data arrived, then the audio in order, then silence padding
		int start = 0;
		while (out[start] == 0) start++;
		assertArrayEquals(audio, Arrays.copyOfRange(out, start, start + audio.length));
		assertEquals(0, out[start + audio.length]);
		assertTrue(debug.contains("Audio buffer overrun. Dropping 500ms of data."));
		assertTrue(debug.stream().anyMatch(m -> m.startsWith("Audio buffer underrun. Padding")));
	}

	@Test
	public void destroyReturnsWhenNeverInitialized() throws Exception {
		AndroidRenderer renderer = new AndroidRenderer();
		// destroy() runs on a daemon thread that is joined with a limit, so a destroy() that
		// blocked fails the test instead of hanging it.
		Thread destroy = new Thread(renderer::destroy);
		destroy.setDaemon(true);
		destroy.start();
		destroy.join(5000);
		assertFalse(destroy.isAlive());
	}
}
