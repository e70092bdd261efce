/*
 * Checks that LogoutHelper.chatLogout, run after a sign-in with comet on and the heartbeat
 * polling, clears notifications and the saved login and leaves nothing running that still receives
 * messages. PubNub is shadowed through ShadowPubnubCore, with its package instrumented.
 */
package com.solberix.helpers;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import chatserver.TestSite;

import com.solberix.heartbeats.HeartbeatOneOnOne;
import com.solberix.models.Buddy;
import com.solberix.models.OneOnOneMessage;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pubnub.ShadowPubnubCore;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pubnub.api", shadows = ShadowPubnubCore.class)
public class LogoutHelperTest {

	private TestSite site;

	@After
	public void stop() {
		site.stop();
	}

	@Test
	public void logoutStopsPollingAndCometAndForgetsTheLogin() throws Exception {
		// The site is created in the test but kept in a field, so the After method can stop it.
		site = new TestSite(true, "me", "ann");
		site.signIn("me");
		HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
		long me = site.id("me"), ann = site.id("ann");
		waitFor(() -> Buddy.getBuddyDetails(ann) != null);
		site.post("ann", "send.php", "to", String.valueOf(me), "message", "hello");
		waitFor(() -> OneOnOneMessage.getAllMessages(me, ann).size() == 1);
		NotificationManager notifications = (NotificationManager) PreferenceHelper.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The one received message raised exactly one notification.
		assertEquals(1, shadowOf(notifications).size());

		LogoutHelper.chatLogout();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("", PreferenceHelper.get("LOGGED_IN"));
		// A poller left running would find the next message.
		site.post("ann", "send.php", "to", String.valueOf(me), "message", "are you there");
		// Twenty rounds of a real sleep plus one second of virtual looper time give both
		// background and main-looper work the chance to store the message; a count still at 1
		// proves none did.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(1, OneOnOneMessage.getAllMessages(me, ann).size());
	}
}
