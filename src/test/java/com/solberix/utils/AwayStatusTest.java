/*
 * Drives a CometChatActivity through Robolectric's lifecycle and main-looper clock to check the
 * away status. The status should be stored in PreferenceHelper and reported to the TestSite server
 * only after the app stays in the background for a full SuperActivity.AWAY_DELAY. A shorter
 * absence followed by a resume leaves the status empty.
 */
package com.solberix.utils;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import chatserver.TestSite;

import com.miveren.chat.CometChatActivity;
import com.solberix.helpers.PreferenceHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AwayStatusTest {

	private TestSite site;

	@After
	public void stop() {
		site.stop();
	}

	@Test
	public void awayIsSentOnlyWhenTheAppStaysInTheBackground() throws Exception {
		site = new TestSite("me");
		site.signIn("me");
		ActivityController<CometChatActivity> screen = Robolectric.buildActivity(CometChatActivity.class).setup();
		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SuperActivity.AWAY_DELAY / 2));
		screen.restart().resume();
		// Idling a full delay after the resume gives any away timer still pending from the pause
		// time to run, so the empty status shows the resume cancelled it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SuperActivity.AWAY_DELAY));
		assertEquals("", PreferenceHelper.get("STATUS"));

		screen.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SuperActivity.AWAY_DELAY));
		assertEquals("away", PreferenceHelper.get("STATUS"));
		// The stored status changes on the looper, but the server learns it separately, so this
		// waits on a condition rather than asserting at once.
		waitFor(() -> site.server.messaging.status("me").equals("away"));
	}
}
