/*
 * Robolectric tests of the one-on-one heartbeat. Once started, it polls the test server, stores
 * incoming messages and buddies, counts unread messages, applies translation, and broadcasts new
 * messages, buddy list updates and announcements. signIn registers one receiver that records every
 * such action in broadcasts, and stop halts polling before stopping the server. The last test also
 * feeds a bad answer to HeartbeatCallback directly.
 */
package com.solberix.heartbeats;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import chatserver.TestSite;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.SessionData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatOneOnOneTest {

	private TestSite site;
	/**
	 * Actions in the order they were received, duplicates kept; the tests only check membership.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void signIn() throws Exception {
		site = new TestSite("me", "ann");
		site.signIn("me");
		IntentFilter filter = new IntentFilter("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		filter.addAction("ONE_ON_ONE_HEARTBEAT_UPDATAION");
		filter.addAction("ANNOUNCEMENT_HEARTBEAT_UPDATION");
		PreferenceHelper.getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void stop() {
		HeartbeatOneOnOne.getInstance().stopHeartbeatOneOnOne();
		site.stop();
	}

	private List<OneOnOneMessage> messagesFrom(String user) {
		return OneOnOneMessage.getAllMessages(site.id("me"), site.id(user));
	}

	@Test
	public void aMessageFromAnotherUserArrivesOnceWithTheAnnouncements() throws Exception {
		site.server.messaging.announce("Maintenance tonight");
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hello there");
		// The heartbeat starts after the announcement and the message exist, so the first poll
		// carries both.
		HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
		waitFor(() -> messagesFrom("ann").size() == 1);
		assertEquals(site.id("me"), SessionData.getInstance().getId());
		assertEquals("hello there", messagesFrom("ann").get(0).message);
		assertEquals(1, Buddy.getBuddyDetails(site.id("ann")).unreadCount);
		assertTrue(broadcasts.contains("EVENT_NEW_MESSAGE_ONE_ON_ONE"));
		assertTrue(broadcasts.contains("ONE_ON_ONE_HEARTBEAT_UPDATAION"));
		assertTrue(broadcasts.contains("ANNOUNCEMENT_HEARTBEAT_UPDATION"));

		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "still there?");
		waitFor(() -> messagesFrom("ann").size() == 2);
		// Three more intervals of virtual time allow further polls; the count staying at 2 shows
		// that no message is stored twice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Heartbeat.INTERVAL));
		assertEquals(2, messagesFrom("ann").size());
		assertEquals("still there?", messagesFrom("ann").get(1).message);
		// The unread count covers both messages, since neither was read.
		assertEquals(2, Buddy.getBuddyDetails(site.id("ann")).unreadCount);
	}

	@Test
	public void withALanguageChosenAMessageArrivesTranslated() throws Exception {
		PreferenceHelper.save("SELECTED_LANGUAGE_ONO", "fr");
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hello there");
		HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
		waitFor(() -> messagesFrom("ann").size() == 1);
		// The test server's French translation marks the text, reverses its words and appends the
		// sender.
		assertEquals("[fr] there hello (ann)", messagesFrom("ann").get(0).message);
	}

	@Test
	public void noNetworkABadAnswerAndABlockedSenderKeepThePollingGoing() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) PreferenceHelper.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored later.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
		// Three intervals pass with no network; no buddy may arrive, but the heartbeat must keep
		// running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Heartbeat.INTERVAL));
		// A non-JSON answer is fed straight to a heartbeat callback; it must store no buddy and
		// must not stop the polling.
		new HeartbeatCallback(HeartbeatOneOnOne.getInstance(), 0).successCallback("<html>busy</html>");
		assertNull(Buddy.getBuddyDetails(site.id("ann")));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Once the network is back, the heartbeat that is still running must fetch the buddies.
		waitFor(() -> Buddy.getBuddyDetails(site.id("ann")) != null);
		site.server.messaging.block("me", "ann");
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hi");
		// After the block, ann is dropped from the buddies and her message is never stored.
		waitFor(() -> Buddy.getBuddyDetails(site.id("ann")) == null);
		assertEquals(0, messagesFrom("ann").size());
	}
}
