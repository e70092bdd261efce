/*
 * Places calls from OutgoingCallActivity under Robolectric against a local WebSyncServer and
 * ChatServer, while a second conference peer joins the same room from the test thread. Each test
 * loads the chat config naming the WebSync URL, builds the activity with a room, caller id and
 * audio-only flag, and then has the peer join. The peer's link events go into peerLinks, so the
 * test can wait for a link up or down. Audio is checked by counting zero crossings in recorded
 * PCM, and video by feeding the shadow camera a solid NV21 frame and sampling decoded pixels.
 * start and stop install and remove the shadow microphone source, the speaker listener and the
 * static virtualAdapters that every test shares.
 */
package com.solberix.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import chatserver.ChatServer;

import com.miveren.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;

import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Conference;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.VirtualAdapter;
import fm.icelink.webrtc.AudioRenderProvider;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.ColorBarVideoCaptureProvider;
import fm.icelink.webrtc.CreateAudioRenderProviderArgs;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.RecordingAudioRenderProvider;
import fm.icelink.webrtc.RecordingVideoRenderProvider;
import fm.icelink.webrtc.ToneAudioCaptureProvider;
import fm.icelink.webrtc.UserMedia;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoStream;
import fm.icelink.websync.ClientExtensions;
import fm.icelink.websync.JoinConferenceArgs;
import fm.icelink.websync.LeaveConferenceArgs;
import fm.websync.Client;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import websync.WebSyncServer;

/**
 * Calls placed through the stand-in chat server's config and the stand-in WebSync server on
 * 127.0.0.1; the other side is a second SDK peer in the room, with a tone for a microphone and
 * colour bars for a camera.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallActivityTest {

	private WebSyncServer webSync;
	private ChatServer chat;
	private Client peerClient;
	/**
	 * peer stays null unless peerJoins ran, which is what stop checks before tearing it down;
	 * peerMedia and peerClient are set in the same call.
	 */
	private Conference peer;
	private LocalMediaStream peerMedia;
	private final RecordingAudioRenderProvider peerSpeaker = new RecordingAudioRenderProvider();
	private final RecordingVideoRenderProvider peerScreen = new RecordingVideoRenderProvider();
	/**
	 * Receives both LinkUpArgs and LinkDownArgs from the peer's conference in the order they fire,
	 * so a test polls for the next event and checks its type.
	 */
	private final BlockingQueue<Object> peerLinks = new LinkedBlockingQueue<>();
	/**
	 * Collects the bytes the app writes to any shadow AudioTrack; the listener appends on audio
	 * threads and the test copies on its own thread, so both sides lock on this stream.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@Before
	public void start() throws Exception {
		webSync = new WebSyncServer(0, 0, 1000);
		chat = new ChatServer(0, "cometchat/");
		// The app reads its server location from these preferences, so they are saved before
		// loadConfig asks it to fetch the config.
		PreferenceHelper.save("BASE_URL", chat.getUrl());
		PreferenceHelper.save("COMETCHAT_FOLDER", "cometchat/");
		OutgoingCallActivity.virtualAdapters = new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") };
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Buddy 7 is the CALLER_ID that call passes, and its name Bob is what the caller-name view
		// is expected to show.
		Buddy.insertNewBuddy(new JSONObject("{\"id\":7,\"n\":\"Bob\"}"));
		// the microphone: a 440 Hz tone, 48000 Hz stereo, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each 4-byte frame is one stereo sample, with the little-endian 16-bit value
				// written to both left (bytes 0 and 1) and right (bytes 2 and 3). A trailing piece
				// under 4 bytes is left untouched, and sample keeps counting across reads so the
				// wave continues without a jump.
				for (int i = 0; i + 3 < size; i += 4, sample++) {
					// Amplitude 16000 stays inside the short range; at sample 12 the phase is
					// 2π·440·12/48000 ≈ 0.69 rad, giving about 10200.
					short value = (short) (Math.sin(2 * Math.PI * 440 * sample / 48000) * 16000);
					data[offset + i] = data[offset + i + 2] = (byte) value;
					data[offset + i + 1] = data[offset + i + 3] = (byte) (value >> 8);
				}
				try {
					// 48000 frames of 4 bytes is 192000 bytes a second, so sleeping
					// size·1000/192000 ms paces reads in real time; for example, a 3840-byte read
					// sleeps 20 ms.
					Thread.sleep(size * 1000L / 192000);
				} catch (InterruptedException e) {
					// An interrupted read reports zero bytes even though the buffer was already
					// filled.
					return 0;
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void stop() throws Exception {
		if (peer != null) {
			peer.unlinkAll();
			peerMedia.stop();
			peerClient.disconnect();
		}
		// The shadow audio listener and source are registered statically, so they are removed here
		// to keep one test's microphone and speaker from reaching the next.
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
		OutgoingCallActivity.virtualAdapters = null;
		webSync.stop();
		chat.stop();
	}

	/** Runs the main looper until the condition holds, for at most twenty seconds */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Idling the main looper between checks lets posted UI work such as text changes and
		// finish() run, and the 10 ms sleep leaves time for network threads.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Loads the chat server's config, naming this WebSync server, as the app does at login */
	private void loadConfig(String webSyncUrl) throws Exception {
		chat.setWebSyncUrl(webSyncUrl);
		// A one-element array lets the anonymous callback set a flag that the lambda can read;
		// because failCallback does nothing, a failed load shows up only as the twenty-second
		// timeout.
		final boolean[] loaded = new boolean[1];
		PreferenceHelper.initializeJsonPhp(0, new CometchatCallbacks() {
			public void successCallback() {
				loaded[0] = true;
			}

			public void failCallback() {
			}
		});
		waitFor(() -> loaded[0]);
	}

	private OutgoingCallActivity call(boolean audioOnly) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutgoingCallActivity.class)
				.putExtra("ROOM_NAME", "room42").putExtra("CALLER_ID", "7").putExtra("AUDIO_ONLY_CALL", audioOnly);
		// setup() runs create, start and resume, so the call is already under way when this
		// returns.
		return Robolectric.buildActivity(OutgoingCallActivity.class, intent).setup().get();
	}

	/** The other side joins the room, with video or without */
	private void peerJoins(boolean video) throws Exception {
		// getMedia reports success through a callback, so this queue hands the local stream to the
		// test thread; if nothing arrives in five seconds, poll gives null and getLocalStream
		// throws.
		BlockingQueue<GetMediaSuccessArgs> started = new LinkedBlockingQueue<>();
		GetMediaArgs args = new GetMediaArgs(true, video);
		args.setVideoCaptureProvider(new ColorBarVideoCaptureProvider());
		args.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
			public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) {
				return peerScreen;
			}
		});
		args.setAudioCaptureProvider(new ToneAudioCaptureProvider(1000));
		args.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>() {
			public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e) {
				return peerSpeaker;
			}
		});
		args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
			public void invoke(GetMediaSuccessArgs e) {
				started.add(e);
			}
		});
		UserMedia.getMedia(args);
		peerMedia = started.poll(5, TimeUnit.SECONDS).getLocalStream();
		// An audio-only peer offers just an AudioStream to match an audio-only call, and a video
		// peer adds a VideoStream on the same local media.
		peer = new Conference(video ? new Stream[] { new AudioStream(peerMedia), new VideoStream(peerMedia) } : new Stream[] { new AudioStream(peerMedia) });
		peer.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
		peer.addOnLinkUp(new SingleAction<LinkUpArgs>() {
			public void invoke(LinkUpArgs e) {
				peerLinks.add(e);
			}
		});
		peer.addOnLinkDown(new SingleAction<LinkDownArgs>() {
			public void invoke(LinkDownArgs e) {
				peerLinks.add(e);
			}
		});
		// The peer connects to the same WebSync server and joins the room name that call passes,
		// with a leading slash.
		peerClient = new Client(webSync.getUrl());
		peerClient.connect();
		ClientExtensions.joinConference(peerClient, new JoinConferenceArgs("/room42", peer));
	}

	/**
	 * Finds the first non-zero byte and rounds its index down to an even number so it lands on a
	 * 16-bit sample boundary. For {0,0,0,5} the loop stops at 3, and 3 & ~1 gives 2; an all-zero
	 * array gives its length rounded down to even.
	 */
	private static int firstSound(byte[] pcm) {
		int i = 0;
		while (i < pcm.length && pcm[i] == 0) {
			i++;
		}
		return i & ~1;
	}

	private static short sample(byte[] pcm, int i) {
		// Reads a little-endian sample: the low byte is masked against sign extension while the
		// high byte keeps its sign, so {0x18, 0xFC} gives -1024 | 24 = -1000.
		return (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
	}

	// zero crossings per second of 16-bit mono PCM from the given (even) byte on: twice a tone's frequency
	private static int crossingsPerSecond(byte[] pcm, int from, int clockRate) {
		int crossings = 0;
		// Compares each sample with the one before it; the i + 1 bound drops an odd trailing byte.
		for (int i = from + 2; i + 1 < pcm.length; i += 2) {
			if ((sample(pcm, i - 2) < 0) != (sample(pcm, i) < 0)) {
				crossings++;
			}
		}
		// The expression crossings · clockRate · 2 / bytes counts crossings per sample times
		// samples per second. For a 1000 Hz tone, 8000 bytes hold about 1000 crossings, giving
		// 1000·8000·2/8000 = 2000; the long cast keeps the product from overflowing an int.
		return (int) ((long) crossings * clockRate * 2 / (pcm.length - from));
	}

	@Test
	public void theCallCarriesAudioBothWaysAndClosesWhenTheOtherSideLeaves() throws Exception {
		loadConfig(webSync.getUrl());
		OutgoingCallActivity activity = call(true);
		assertEquals("Bob", ((TextView) activity.findViewById(R.id.textViewOutgoingCallerName)).getText().toString());
		assertEquals("Calling…", activity.callingText.getText().toString());
		peerJoins(false);
		// The first peer event must be a link up; a poll that times out gives null, which fails
		// the instanceof check.
		assertTrue(peerLinks.poll(20, TimeUnit.SECONDS) instanceof LinkUpArgs);
		waitFor(() -> "Connected".equals(activity.callingText.getText().toString()));
		assertEquals("End call", activity.cancelButton.getText().toString());

		// two seconds of each tone reach the other side's speaker (8000 Hz mono, G.711)
		waitFor(() -> peerSpeaker.getRecorded().length > 32000);
		// Passing 8000 as from skips the first half second of the call; the microphone's 440 Hz
		// tone should give about 880 crossings a second, within 60.
		int heard = crossingsPerSecond(peerSpeaker.getRecorded(), 8000, 8000);
		assertTrue(String.valueOf(heard), Math.abs(heard - 880) < 60);
		// the speaker plays silence until the first audio: then 600 ms of it
		byte[][] out = new byte[1][];
		// The copy is taken under the lock because the listener appends from audio threads, and
		// the wait ends once 9600 bytes follow the first non-zero byte.
		waitFor(() -> {
			synchronized (played) {
				out[0] = played.toByteArray();
			}
			return out[0].length > firstSound(out[0]) + 9600;
		});
		// The window starts 1600 bytes past the first sound and spans 8000 bytes; 2000 crossings a
		// second, within 100, is what a 1000 Hz tone gives.
		int from = firstSound(out[0]) + 1600;
		heard = crossingsPerSecond(Arrays.copyOfRange(out[0], from, from + 8000), 0, 8000);
		assertTrue(String.valueOf(heard), Math.abs(heard - 2000) < 100);

		// Leaving the room is the event the activity must answer by finishing and dropping all its
		// links.
		ClientExtensions.leaveConference(peerClient, new LeaveConferenceArgs("/room42"));
		waitFor(activity::isFinishing);
		assertEquals(0, activity.conference.getLinks().length);
	}

	@Test
	public void aVideoCallSendsTheCameraShowsTheOtherSideAndEndsOnBothSides() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers one front-facing camera with ShadowCamera so that a video call has a device to
		// open.
		ShadowCamera.addCameraInfo(0, front);
		loadConfig(webSync.getUrl());
		OutgoingCallActivity activity = call(false);
		assertEquals("Video calling…", activity.callingText.getText().toString());
		VideoStream.registerJpegCodec();
		peerJoins(true);
		assertTrue(peerLinks.poll(20, TimeUnit.SECONDS) instanceof LinkUpArgs);

		// the camera sees red (NV21: Y 76, V 255, U 85): the other side's screen shows it
		Camera camera = ((CameraVideoCaptureProvider) activity.media.getVideoCaptureProvider()).camera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full-size Y plane followed by interleaved V and U bytes at quarter size, so a
		// frame is width·height·3/2 bytes; at 640×480 that is 307200 Y bytes plus 153600 VU bytes.
		byte[] red = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(red, 0, size.width * size.height, (byte) 76);
		// Starting after the Y plane, even positions get V and odd positions get U.
		for (int i = size.width * size.height; i < red.length; i += 2) {
			red[i] = (byte) 255;
			red[i + 1] = 85;
		}
		VideoBuffer frame = null;
		// Frames go out only as preview callbacks arrive, so one is pushed every 100 ms, for about
		// ten seconds at most, until the peer's screen renders one.
		for (int i = 0; i < 100 && frame == null; i++) {
			shadowOf(camera).invokePreviewCallback(red);
			frame = peerScreen.getFrames().poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(frame);
		assertEquals(size.width, frame.getWidth());
		// Reads the first three bytes of the decoded plane from its index; the assertion expects
		// red in the third byte and near zero in the first two.
		byte[] pixel = Arrays.copyOfRange(frame.getPlane().getData(), frame.getPlane().getIndex(), frame.getPlane().getIndex() + 3);
		assertTrue(Arrays.toString(pixel), (pixel[0] & 0xFF) < 24 && (pixel[1] & 0xFF) < 24 && (pixel[2] & 0xFF) > 230);

		// the other side's colour bars (red, green, blue, white) take the callee's picture's place
		ImageView picture = (ImageView) activity.findViewById(R.id.imageViewOutgoingProfilePicture);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(320, shown.getWidth());
		// The 320-wide bitmap holds four bars 80 pixels wide, so x = bar·80 + 40 lands mid-bar,
		// sampled on row 120.
		int[] bars = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF };
		for (int bar = 0; bar < 4; bar++) {
			int color = shown.getPixel(bar * 80 + 40, 120);
			// Checks each of the three colour bytes at shifts 16, 8 and 0 to within 24 of the
			// expected bar; the alpha byte above bit 24 is ignored.
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue(Integer.toHexString(color), Math.abs((color >> shift & 0xFF) - (bars[bar] >> shift & 0xFF)) < 24);
			}
		}

		// ending the call here takes down the other side's link
		activity.findViewById(R.id.buttonCancelCall).performClick();
		// Clicking end call must make the peer see its link go down within twenty seconds.
		assertTrue(peerLinks.poll(20, TimeUnit.SECONDS) instanceof LinkDownArgs);
		waitFor(activity::isFinishing);
		assertEquals(0, peer.getLinks().length);
	}

	@Test
	public void anUnreachableWebSyncServerShowsTheFailureAndClosesTheScreen() throws Exception {
		// A server started and then stopped at once gives a URL that nothing answers on.
		WebSyncServer stopped = new WebSyncServer(0, 0, 1000);
		stopped.stop();
		loadConfig(stopped.getUrl());
		OutgoingCallActivity activity = call(true);
		waitFor(activity::isFinishing);
		assertEquals("The call could not be placed", ShadowToast.getTextOfLatestToast());
		assertEquals("The call could not be placed", activity.callingText.getText().toString());
		// The conference is still created even though connecting fails.
		assertNotNull(activity.conference);
	}
}
