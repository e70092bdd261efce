/*
 * Starts a chat server for tests and registers each named user with password "pw". It can point
 * the app at the server as one of those users, while the other users act through HTTP form posts.
 * Every request goes through postForm to the server URL plus the install folder. post and signIn
 * first log in through token, so each call carries a fresh basedata token. waitFor drives
 * Robolectric's main looper so the app's queued work runs while network threads answer, and stop
 * shuts the server down.
 */
package chatserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.utils.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pubnub.ShadowPubnubCore;

/**
 * The stand-in chat server with users (password "pw") for tests, the app signed in to it as one of
 * them, and the others acting through plain HTTP.
 */
public class TestSite {

	public final ChatServer server;

	public TestSite(String... users) throws IOException {
		this(false, users);
	}

	/** With comet on, the app's PubNub client goes to the server's PubNub stand-in (ShadowPubnubCore). */
	public TestSite(boolean comet, String... users) throws IOException {
		server = new ChatServer(0, "cometchat/", comet);
		if (comet) {
			// The origin goes into a static field of the shadow class, so it stays set for later
			// tests until another comet site overwrites it.
			ShadowPubnubCore.origin = server.pubnub.getOrigin();
		}
		for (String user : users) {
			server.addUser(user, "pw");
		}
	}

	/** Points the app at the site, signed in as user, with the site's config loaded. */
	public void signIn(String user) throws Exception {
		PreferenceHelper.save("BASE_URL", server.getUrl());
		PreferenceHelper.save("COMETCHAT_FOLDER", "cometchat/");
		PreferenceHelper.save("LOGGED_IN", "1");
		SessionData.getInstance().setBaseData(token(user));
		// This is a one-element array because the anonymous callback can only capture effectively
		// final locals. If failCallback runs instead, the flag stays false and waitFor fails the
		// test after ten seconds.
		boolean[] loaded = { false };
		PreferenceHelper.initializeJsonPhp(1, new CometchatCallbacks() {
			@Override
			public void successCallback() {
				loaded[0] = true;
			}

			@Override
			public void failCallback() {
			}
		});
		waitFor(() -> loaded[0]);
	}

	/** A form POST by user (signed in afresh) to the install folder; the answer. */
	public String post(String user, String path, String... params) throws IOException {
		StringBuilder form = new StringBuilder("basedata=").append(token(user));
		// params are name, value pairs. For example, post("alice", "unblock.php", "to", "42")
		// sends basedata=<token>&to=42, and an odd count throws ArrayIndexOutOfBoundsException at
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return postForm(path, form.toString());
	}

	public long id(String user) {
		return server.messaging.userId(user);
	}

	public void stop() {
		server.stop();
	}

	/** Runs the main looper, 100 ms of its clock per step, until the condition holds (ten seconds at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The deadline is real time. Each pass moves the looper clock by 100 ms, then sleeps
			// 10 ms so HTTP threads can answer.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	private String token(String user) throws IOException {
		// Logs in with password pw and takes the token from an answer holding "basedata":"<word
		// characters>". If no such field is found, assertTrue fails the test.
		Matcher matcher = Pattern.compile("\"basedata\":\"(\\w+)\"").matcher(postForm("login.php",
				"username=" + user + "&password=pw"));
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private String postForm(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "cometchat/" + path)
				.openConnection();
		// With doOutput set, HttpURLConnection sends a POST. getInputStream then throws
		// IOException if the server answers with an error status.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
