/*
 * Robolectric tests of the chatroom heartbeat. The room to poll is chosen by saving
 * CURRENT_CHATROOM_ID, and startHeartbeatChatroom then polls the test server. It stores room
 * messages and room details, broadcasts new messages, and turns a kick, ban or deleted room into a
 * toast. Each test starts the heartbeat itself, and stop halts it before stopping the server.
 */
package com.solberix.heartbeats;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import chatserver.TestSite;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Chatroom;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.SessionData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatChatroomTest {

	private TestSite site;
	private long lobby;

	@Before
	public void signIn() throws Exception {
		site = new TestSite("me", "ann");
		site.signIn("me");
		lobby = site.server.messaging.createChatroom("Lobby", "", "ann");
	}

	@After
	public void stop() {
		HeartbeatChatroom.getInstance().stopHeartbeatChatroom();
		site.stop();
	}

	private void join(long chatroom) {
		// Only the saved preference changes; no join request goes to the server.
		PreferenceHelper.save("CURRENT_CHATROOM_ID", String.valueOf(chatroom));
	}

	@Test
	public void roomMessagesArriveAndBeingKickedShowsItsNotice() throws Exception {
		boolean[] broadcast = { false };
		PreferenceHelper.getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast[0] = intent.hasExtra("NEW_MESSAGE");
			}
		}, new IntentFilter("EVENT_NEW_MESSAGE_CHATROOM"));
		join(lobby);
		// The message is posted before the heartbeat starts, so the first poll must fetch it.
		site.post("ann", "chatroom_send.php", "currentroom", String.valueOf(lobby), "message", "hi all");
		HeartbeatChatroom.getInstance().startHeartbeatChatroom();
		waitFor(() -> ChatroomMessage.getAllMessages(lobby).size() == 1);
		List<ChatroomMessage> messages = ChatroomMessage.getAllMessages(lobby);
		assertEquals("hi all", messages.get(0).message);
		assertEquals("ann", messages.get(0).from);
		assertEquals("Lobby", Chatroom.getChatroomDetails(lobby).name);
		assertEquals(1, Chatroom.getChatroomDetails(lobby).onlineCount);
		assertTrue(broadcast[0]);

		// A kick shows its toast and resets the current chatroom to 0.
		site.server.messaging.kick(lobby, "me");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You have been kicked from this chatroom", ShadowToast.getTextOfLatestToast());
		assertEquals(0, SessionData.getInstance().getCurrentChatroom());
	}

	@Test
	public void aBanOrAGoneRoomShowsItsNotice() throws Exception {
		join(lobby);
		site.server.messaging.ban(lobby, "me");
		HeartbeatChatroom.getInstance().startHeartbeatChatroom();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You have been banned from this chatroom", ShadowToast.getTextOfLatestToast());

		long other = site.server.messaging.createChatroom("Other", "secret", "ann");
		// The test waits until a poll has listed the new room; a room created with a password is
		// stored with type 1.
		waitFor(() -> Chatroom.getChatroomDetails(other) != null);
		assertEquals(1, Chatroom.getChatroomDetails(other).type);
		join(other);
		// Deleting the current room makes the next poll show the notice and drop the room's local
		// details.
		site.server.messaging.deleteChatroom(other);
		// The ban toast is already the latest one, so the test waits for this exact text rather
		// than for any toast.
		waitFor(() -> "This chatroom no longer exists".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Chatroom.getChatroomDetails(other));
	}
}
