package com.solberix.cc.transports;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import chatserver.TestSite;

import com.solberix.heartbeats.HeartbeatOneOnOne;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.SessionData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pubnub.PubNubServer;
import pubnub.ShadowPubnubCore;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pubnub.api", shadows = ShadowPubnubCore.class)
public class CometTest {

	private TestSite site;
	private PubNubServer pubnub;

	/** Signs in with comet on; the first beat starts comet, then polling stops, so only comet brings messages. */
	@Before
	public void signIn() throws Exception {
		site = new TestSite("me", "ann");
		pubnub = new PubNubServer(0);
		ShadowPubnubCore.origin = pubnub.getOrigin();
		site.server.messaging.setPubNub(pubnub);
		site.signIn("me", "1");
		HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
		waitFor(() -> Buddy.getBuddyDetails(site.id("ann")) != null);
		HeartbeatOneOnOne.getInstance().stopHeartbeatOneOnOne();
	}

	@After
	public void stop() {
		CometserviceOneOnOne.getInstance().unSubscribe();
		pubnub.stop();
		site.stop();
	}

	private List<OneOnOneMessage> messagesFrom(String user) {
		return OneOnOneMessage.getAllMessages(SessionData.getInstance().getId(), site.id(user));
	}

	@Test
	public void messagesArriveByCometAlsoFromANewUser() throws Exception {
		boolean[] broadcast = { false };
		PreferenceHelper.getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast[0] = intent.hasExtra("NEW_MESSAGE");
			}
		}, new IntentFilter("EVENT_NEW_MESSAGE_ONE_ON_ONE"));
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hello there");
		waitFor(() -> messagesFrom("ann").size() == 1);
		assertEquals("hello there", messagesFrom("ann").get(0).message);
		assertEquals(1, Buddy.getBuddyDetails(site.id("ann")).unreadCount);
		assertTrue(broadcast[0]);

		site.server.addUser("bob", "pw");
		site.post("bob", "send.php", "to", String.valueOf(site.id("me")), "message", "I am new here");
		waitFor(() -> messagesFrom("bob").size() == 1);
		assertEquals("bob", Buddy.getBuddyDetails(site.id("bob")).name);
	}

	@Test
	public void withoutNetworkAMessageArrivesUntranslated() throws Exception {
		PreferenceHelper.save("SELECTED_LANGUAGE_ONO", "fr");
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hello there");
		waitFor(() -> messagesFrom("ann").size() == 1);
		assertEquals("[fr] there hello (ann)", messagesFrom("ann").get(0).message);

		shadowOf((ConnectivityManager) PreferenceHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "are you there");
		waitFor(() -> messagesFrom("ann").size() == 2);
		assertEquals("are you there", messagesFrom("ann").get(1).message);
	}
}
