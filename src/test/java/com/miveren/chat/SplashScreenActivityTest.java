/*
 * Robolectric tests of where the splash screen sends the user at start-up. With no saved login it
 * opens the login screen. With a saved login it fetches the server config, caches it in
 * preferences and opens the main screen. After a logout it goes back to login. Each test builds
 * the activity, lets the main looper or waitFor run the asynchronous work, and then reads the
 * started activity through startedBy.
 */
package com.miveren.chat;

import static com.miveren.chat.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import chatserver.ChatServer;
import chatserver.TestSite;

import com.solberix.helpers.LogoutHelper;
import com.solberix.helpers.PreferenceHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	/**
	 * Reads and consumes the next started intent, so a second call returns null when only one
	 * activity was started; it also returns null when nothing was started.
	 */
	private static String startedBy(SplashScreenActivity splash) {
		Intent intent = shadowOf(splash).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void aNewUserGoesToTheLoginScreen() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Advances the main looper by two seconds of virtual time, so any delayed step the splash
		// posted within that span runs without a real sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), startedBy(splash));
		// The first startedBy call consumed the login intent, so null here proves that only one
		// activity was started.
		assertNull(startedBy(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSavedLoginLoadsTheConfigAndOpensTheMainScreen() throws Exception {
		ChatServer server = new ChatServer(0, "cometchat/");
		// These three saved preferences put the splash on the logged-in path against this server.
		PreferenceHelper.save("BASE_URL", server.getUrl());
		PreferenceHelper.save("COMETCHAT_FOLDER", "cometchat/");
		PreferenceHelper.save("LOGGED_IN", "1");
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(() -> splash.isFinishing());
		assertEquals(CometChatActivity.class.getName(), startedBy(splash));
		// The fetched config is cached under JSON_PHP_DATA, and the offline run below depends on
		// that cache.
		assertTrue(PreferenceHelper.get("JSON_PHP_DATA").contains("USECOMET"));

		/** The server is gone: the cached config still opens the main screen, and without it the splash stays */
		server.stop();
		SplashScreenActivity offline = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(() -> offline.isFinishing());
		assertEquals(CometChatActivity.class.getName(), startedBy(offline));

		// With neither the server nor the cache, the splash has nothing to go on.
		PreferenceHelper.removeKey("JSON_PHP_DATA");
		SplashScreenActivity stuck = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The progress bar turning GONE is the only sign that the splash gave up, so the test
		// waits on it before checking that nothing was started.
		waitFor(() -> stuck.progressBar.getVisibility() == View.GONE);
		assertNull(startedBy(stuck));
	}

	@Test
	public void theStartAfterALogoutReachesTheLoginScreen() throws Exception {
		TestSite site = new TestSite("alice");
		site.signIn("alice");
		// Logging out after a real sign-in must clear the saved login, so that the splash takes
		// the new-user path.
		LogoutHelper.chatLogout();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(() -> splash.isFinishing());
		assertEquals(LoginActivity.class.getName(), startedBy(splash));
		site.stop();
	}
}
