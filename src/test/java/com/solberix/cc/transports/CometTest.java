/*
 * Robolectric tests check that one-on-one and chatroom messages reach the local store through
 * comet once polling has stopped, with PubNub replaced by a shadow that counts subscribed
 * channels. Every test starts from signIn, which runs one heartbeat until ann is known, stops it
 * and waits for the first comet channel; stop unsubscribes both comet services before the site
 * shuts down. Tests post to server endpoints as another user, then poll the local models with
 * waitFor until the message lands. Broadcasts and add-buddy answers are caught through one-element
 * arrays that the asynchronous callbacks fill in.
 */
package com.solberix.cc.transports;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.EditText;

import chatserver.TestSite;

import com.miveren.chat.CreateChatroomActivity;
import com.miveren.chat.R;
import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.heartbeats.HeartbeatOneOnOne;
import com.solberix.helpers.LogoutHelper;
import com.solberix.helpers.MessageHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;
import com.solberix.models.ChatroomMessage;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.SessionData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pubnub.ShadowPubnubCore;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pubnub.api", shadows = ShadowPubnubCore.class)
public class CometTest {

	/**
	 * Built anew before each test and stopped after it; holds the server, its users and their ids.
	 */
	private TestSite site;

	/** Signs in with comet on; the first beat starts comet, then polling stops, so only comet brings messages. */
	@Before
	public void signIn() throws Exception {
		site = new TestSite(true, "me", "ann");
		site.signIn("me");
		HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
		// Ann's stored details are the sign that the first beat has run and started comet.
		waitFor(() -> Buddy.getBuddyDetails(site.id("ann")) != null);
		HeartbeatOneOnOne.getInstance().stopHeartbeatOneOnOne();
		// One channel is the base the room test counts from: joining a room brings it to two,
		// making another room after a new login brings it to three.
		waitFor(() -> site.server.pubnub.subscribedChannels() == 1);
	}

	@After
	public void stop() {
		// The comet services come from getInstance and outlive the test, so they are unsubscribed
		// here to keep subscriptions from reaching the next test.
		CometserviceOneOnOne.getInstance().unSubscribe();
		CometserviceChatroom.getInstance().unSubscribe();
		site.stop();
	}

	private List<OneOnOneMessage> messagesFrom(String user) {
		// Reads the conversation between the signed-in id from the session and the given user's
		// site id.
		return OneOnOneMessage.getAllMessages(SessionData.getInstance().getId(), site.id(user));
	}

	/** Its only element becomes true when the broadcast goes out with NEW_MESSAGE. */
	private static boolean[] broadcastSent(String action) {
		// A one-element array lets the anonymous receiver write a result that the caller can still
		// read.
		boolean[] sent = { false };
		PreferenceHelper.getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Plain assignment, so a later broadcast of the same action without the extra sets
				// it back to false.
				sent[0] = intent.hasExtra("NEW_MESSAGE");
			}
		}, new IntentFilter(action));
		return sent;
	}

	@Test
	public void messagesArriveByCometAlsoFromANewUser() throws Exception {
		// Registered before posting, so a broadcast sent while the message is stored is not
		// missed.
		boolean[] broadcast = broadcastSent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hello there");
		waitFor(() -> messagesFrom("ann").size() == 1);
		assertEquals("hello there", messagesFrom("ann").get(0).message);
		// The first comet message leaves ann with one unread message.
		assertEquals(1, Buddy.getBuddyDetails(site.id("ann")).unreadCount);
		assertTrue(broadcast[0]);

		// Bob is added after the heartbeat stopped, so his details can only come from the comet
		// message.
		site.server.addUser("bob", "pw");
		site.post("bob", "send.php", "to", String.valueOf(site.id("me")), "message", "I am new here");
		waitFor(() -> messagesFrom("bob").size() == 1);
		assertEquals("bob", Buddy.getBuddyDetails(site.id("bob")).name);
	}

	/** What adding a buddy reports once the answer is in: "added" or "failed" */
	private static String addBuddy(long id) throws Exception {
		// Stays null until one of the callbacks answers; waitFor polls for that.
		String[] heard = { null };
		MessageHelper.getInstance().addBuddy(id, new CometchatCallbacks() {
			@Override
			public void successCallback() {
				heard[0] = "added";
			}

			@Override
			public void failCallback() {
				heard[0] = "failed";
			}
		});
		waitFor(() -> heard[0] != null);
		return heard[0];
	}

	/** A user the server does not know, or a server that cannot be reached, adds no buddy */
	@Test
	public void aBuddyThatCannotBeAddedIsReportedAsFailed() throws Exception {
		assertEquals("failed", addBuddy(999));
		site.server.stop();
		// Ann is a known user, so this failure comes from the stopped server alone.
		assertEquals("failed", addBuddy(site.id("ann")));
	}

	/** Joining or making a room starts its comet; the room screen, which would start the chatroom heartbeat, is not opened. */
	@Test
	public void roomMessagesArriveByComet() throws Exception {
		// Ann makes the room on the server, so "me" only joins it.
		long lobby = site.server.messaging.createChatroom("Lobby", "", "ann");
		boolean[] broadcast = broadcastSent("EVENT_NEW_MESSAGE_CHATROOM"), joined = { false };
		// The built activity only serves as the context the join needs.
		ChatroomManager.joinChatroom(lobby, "Lobby", "", 0, Robolectric.buildActivity(Activity.class).setup().get(),
				new CometchatCallbacks() {
					@Override
					public void successCallback() {
						joined[0] = true;
					}

					@Override
					public void failCallback() {
					}
				});
		// The callback alone does not show the room's comet is up; the second channel does.
		waitFor(() -> joined[0] && site.server.pubnub.subscribedChannels() == 2);
		site.post("ann", "chatroom_send.php", "currentroom", String.valueOf(lobby), "message", "hi all");
		waitFor(() -> ChatroomMessage.getAllMessages(lobby).size() == 1);
		assertEquals("ann", ChatroomMessage.getAllMessages(lobby).get(0).from);
		assertEquals("hi all", ChatroomMessage.getAllMessages(lobby).get(0).message);
		assertTrue(broadcast[0]);

		/** After a new login, a room the user makes gets its messages by comet, not on the Lobby's channel */
		LogoutHelper.chatLogout();
		// Signing in again is needed after the logout before the create screen can be used.
		site.signIn("me");
		CreateChatroomActivity create = Robolectric.buildActivity(CreateChatroomActivity.class).setup().get();
		((EditText) create.findViewById(R.id.editTextChatroomName)).setText("Book club");
		create.findViewById(R.id.buttonCreateChatroom).performClick();
		// Waiting for a third channel as well as the closed screen ensures the new room has its
		// own channel before ann posts.
		waitFor(() -> create.isFinishing() && site.server.pubnub.subscribedChannels() == 3);
		// The newly made room's id is read from the session, which holds the current chatroom.
		long bookClub = SessionData.getInstance().getCurrentChatroom();
		site.post("ann", "chatroom_send.php", "currentroom", String.valueOf(bookClub), "message", "welcome");
		waitFor(() -> ChatroomMessage.getAllMessages(bookClub).size() == 1);
	}

	@Test
	public void withoutNetworkAMessageArrivesUntranslated() throws Exception {
		// With French chosen, an incoming message is translated while the network is up; the test
		// server's translation tags the language, reverses the words and names the sender.
		PreferenceHelper.save("SELECTED_LANGUAGE_ONO", "fr");
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "hello there");
		waitFor(() -> messagesFrom("ann").size() == 1);
		assertEquals("[fr] there hello (ann)", messagesFrom("ann").get(0).message);

		// With no active network the translation is skipped and the text is stored as sent.
		shadowOf((ConnectivityManager) PreferenceHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		site.post("ann", "send.php", "to", String.valueOf(site.id("me")), "message", "are you there");
		waitFor(() -> messagesFrom("ann").size() == 2);
		assertEquals("are you there", messagesFrom("ann").get(1).message);
	}
}
