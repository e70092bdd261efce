/*
 * Drives the chatroom screens under Robolectric against a TestSite with two users. Alice is signed
 * in through the app, and bob talks to the server directly through post requests. Each test starts
 * from a fresh site and a room named Lounge that bob created in signIn. Each test ends by stopping
 * the chatroom heartbeat before the site. Results are checked on the app side through adapters,
 * errors, started intents and session state, and on the server side through bob's replies. waitFor
 * turns the asynchronous round trips into bounded waits.
 */
package com.miveren.chat;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import chatserver.TestSite;

import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.heartbeats.HeartbeatChatroom;
import com.solberix.models.Buddy;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomTest {

	private TestSite site;
	/**
	 * Id of the room bob creates in signIn; openLounge and bob's send and receive calls pass it as
	 * currentroom.
	 */
	private long lounge;

	/** alice uses the app; bob talks to the server himself */
	@Before
	public void signIn() throws Exception {
		site = new TestSite("alice", "bob");
		site.signIn("alice");
		lounge = site.server.messaging.createChatroom("Lounge", "", "bob");
	}

	@After
	public void stop() {
		// The heartbeat is a process-wide singleton from getInstance, so it is stopped here before
		// the site, or it would keep running into the next test.
		HeartbeatChatroom.getInstance().stopHeartbeatChatroom();
		site.stop();
	}

	/** bob's request */
	private String bob(String path, String... params) {
		// Checked exceptions are wrapped so bob can be called inside the BooleanSupplier lambdas
		// given to waitFor, which cannot throw them.
		try {
			return site.post("bob", path, params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call removes the intent it returns, so reading one start twice gives null the second
	 * time.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private ChatroomActivity openLounge() {
		// The manager starts the activity through the application, so the intent is read back from
		// the application's shadow and built into a real activity.
		ChatroomManager.startChatroomActivity(lounge, "Lounge", RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(ChatroomActivity.class, nextStarted()).setup().get();
	}

	@Test
	public void roomsAreMadeOpenOrWithAPasswordAndOpen() throws Exception {
		CreateChatroomActivity create = Robolectric.buildActivity(CreateChatroomActivity.class).setup().get();
		// A name of only spaces is rejected like an empty one.
		create.nameField.setText("  ");
		create.findViewById(R.id.buttonCreateChatroom).performClick();
		assertEquals("Please enter a chatroom name", create.nameField.getError().toString());

		create.nameField.setText("Book club");
		// Position 1 is the password type; idling the looper lets the spinner's selection listener
		// show the password field before it is checked.
		create.typeSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, create.passwordField.getVisibility());
		assertEquals("Password", create.passwordLabel.getText().toString());
		create.findViewById(R.id.buttonCreateChatroom).performClick();
		assertEquals("Please enter a password", create.passwordField.getError().toString());

		create.passwordField.setText("pw");
		create.findViewById(R.id.buttonCreateChatroom).performClick();
		// Creating the room goes over the network, so the test waits for the activity to finish
		// itself before reading the intent it started.
		waitFor(create::isFinishing);
		Intent opened = nextStarted();
		assertEquals(ChatroomActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Book club", opened.getStringExtra("CHATROOM_NAME"));
		String bookClub = String.valueOf(opened.getLongExtra("CHATROOM_ID", 0));
		assertEquals(bookClub, String.valueOf(SessionData.getInstance().getCurrentChatroom()));
		// The exact INVALID_PASSWORD reply to an empty password shows the room was made with the
		// password pw.
		assertEquals("{\"s\":\"INVALID_PASSWORD\"}", bob("chatroom_join.php", "currentroom", bookClub, "password", ""));
		assertTrue(bob("chatroom_join.php", "currentroom", bookClub, "password", "pw").contains("JOINED"));

		// The default type with no password makes an open room, which bob then joins with an empty
		// password.
		CreateChatroomActivity open = Robolectric.buildActivity(CreateChatroomActivity.class).setup().get();
		open.nameField.setText("Lobby");
		open.findViewById(R.id.buttonCreateChatroom).performClick();
		waitFor(open::isFinishing);
		String lobby = String.valueOf(nextStarted().getLongExtra("CHATROOM_ID", 0));
		assertTrue(bob("chatroom_join.php", "currentroom", lobby, "password", "").contains("JOINED"));
	}

	@Test
	public void twoUsersTalkInARoom() throws Exception {
		ChatroomActivity room = openLounge();
		bob("chatroom_send.php", "currentroom", String.valueOf(lounge), "message", "Hi alice");
		// Bob's message reaches the adapter only through the app's own receiving, hence the wait
		// for one item.
		waitFor(() -> room.messageAdapter.getCount() == 1);
		ChatroomMessage received = (ChatroomMessage) room.messageAdapter.getItem(0);
		assertEquals("bob", received.from);
		assertEquals("Hi alice", received.message);

		room.messageField.setText("Hi bob");
		room.findViewById(R.id.buttonSendMessage).performClick();
		waitFor(() -> room.messageAdapter.getCount() == 2);
		assertEquals("Hi bob", ((ChatroomMessage) room.messageAdapter.getItem(1)).message);
		// Bob reading alice's message back from the server shows it went to the server, not just
		// into the list.
		assertTrue(bob("chatroom_receive.php", "currentroom", String.valueOf(lounge)).contains("\"message\":\"Hi bob\""));
	}

	@Test
	public void leavingTakesTheUserOutOfTheRoom() throws Exception {
		ChatroomActivity room = openLounge();
		// Waiting for online 1 first means the later drop to 0 comes from leaving.
		waitFor(() -> bob("chatroom_receive.php").contains("\"online\":1"));
		shadowOf(room).clickMenuItem(R.id.custom_action_leave_chatroom);
		assertTrue(room.isFinishing());
		assertEquals(0, SessionData.getInstance().getCurrentChatroom());
		waitFor(() -> bob("chatroom_receive.php").contains("\"online\":0"));
	}

	@Test
	public void theCheckedBuddiesAreInvited() throws Exception {
		// The saved Buddy, carrying bob's server id, is what the invite screen lists.
		Buddy buddy = new Buddy();
		buddy.buddyId = site.id("bob");
		buddy.name = "bob";
		buddy.save();
		ChatroomActivity room = openLounge();
		shadowOf(room).clickMenuItem(R.id.custom_action_invite_users);
		// The invite screen is started by the room activity, so its intent comes from the room's
		// shadow.
		InviteUserActivity invite = Robolectric.buildActivity(InviteUserActivity.class,
				shadowOf(room).getNextStartedActivity()).setup().get();
		invite.findViewById(R.id.buttonInviteUser).performClick();
		assertEquals("Please select users to invite", ShadowToast.getTextOfLatestToast());

		ListView users = (ListView) invite.findViewById(R.id.listViewInviteUsers);
		// Row 0 is bob, the only saved buddy; its view is built from the adapter and its check box
		// clicked.
		users.getAdapter().getView(0, null, users).findViewById(R.id.checkBoxInviteUser).performClick();
		invite.findViewById(R.id.buttonInviteUser).performClick();
		assertTrue(invite.isFinishing());
		// The invitation reaches bob as an ordinary message from receive.php.
		waitFor(() -> bob("receive.php").contains("alice invited you to join the chatroom Lounge"));
	}
}
