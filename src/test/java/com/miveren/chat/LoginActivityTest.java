/*
 * Tests the login screen against a ChatServer serving the chat under cometchat/ with the one user
 * alice. Each test gets a fresh server. startLogin idles the main looper for a second so that work
 * the activity posts on start has run before its fields are read. waitFor is used by the other
 * test classes too: it keeps running the main looper until a condition holds, which lets results
 * from network threads reach the UI.
 */
package com.miveren.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import chatserver.ChatServer;

import com.solberix.helpers.PreferenceHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private ChatServer server;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer(0, "cometchat/");
		server.addUser("alice", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall time because answers arrive on real threads; the 10 ms sleep gives
		// them time between idles.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test with "timed out" once the deadline passes instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private LoginActivity startLogin() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return controller.get();
	}

	private static void fill(LoginActivity activity, String url, String username, String password) {
		activity.urlField.setText(url);
		activity.usernameField.setText(username);
		activity.passwordField.setText(password);
	}

	@Test
	public void loginFindsTheInstallFolderOpensTheMainScreenAndIsRemembered() throws Exception {
		LoginActivity activity = startLogin();
		assertTrue(activity.loginButton.isEnabled());
		// The URL is typed without its scheme, yet the remembered URL read back below has it, so
		// the login adds the scheme before saving.
		fill(activity, server.getUrl().replace("http://", ""), "alice", "secret");
		activity.rememberMeCheckBox.setChecked(true);
		activity.loginButton.performClick();
		waitFor(() -> activity.isFinishing());

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CometChatActivity.class.getName(), next.getComponent().getClassName());
		// A successful login stores the folder found on the server, a logged-in flag and a 32
		// character BASE_DATA value.
		assertEquals("cometchat/", PreferenceHelper.get("COMETCHAT_FOLDER"));
		assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
		assertEquals(32, PreferenceHelper.get("BASE_DATA").length());

		// Because remember me was checked, a new login screen fills its fields from what was
		// saved.
		LoginActivity again = startLogin();
		assertEquals(server.getUrl(), again.urlField.getText().toString());
		assertEquals("alice", again.usernameField.getText().toString());
		assertEquals("secret", again.passwordField.getText().toString());
	}

	@Test
	public void anEmptyUrlAndWrongCredentialsShowTheirErrorsThenTheRightPasswordLogsIn() throws Exception {
		LoginActivity activity = startLogin();
		fill(activity, "", "alice", "secret");
		activity.loginButton.performClick();
		// An empty URL fails before any request, so no wait is needed here.
		assertEquals("Invalid URL", activity.urlField.getError().toString());

		fill(activity, server.getUrl(), "alice", "wrong");
		activity.loginButton.performClick();
		waitFor(() -> activity.usernameField.getError() != null);
		assertEquals("Check your username", activity.usernameField.getError().toString());
		assertEquals("Check your password", activity.passwordField.getError().toString());
		// A rejected login clears the password, marks both fields and starts no activity.
		assertEquals("", activity.passwordField.getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		/** The same screen, the right password: the install folders are searched from the first again */
		activity.passwordField.setText("secret");
		activity.loginButton.performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(CometChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSiteWithoutTheChatShowsTheUrlErrorAfterEveryFolder() throws Exception {
		// The first server is replaced by one serving under another folder, so every folder the
		// login tries fails.
		server.stop();
		server = new ChatServer(0, "elsewhere/");
		LoginActivity activity = startLogin();
		fill(activity, server.getUrl(), "alice", "secret");
		activity.loginButton.performClick();
		waitFor(() -> activity.urlField.getError() != null);
		assertEquals("Please check the URL", activity.urlField.getError().toString());
		// After the failed search, folderAttempt reads 1 and no folder has been saved.
		assertEquals(1, activity.folderAttempt);
		assertEquals("", PreferenceHelper.get("COMETCHAT_FOLDER"));
	}
}
