/*
 * Robolectric tests of the chatroom list. A plain Activity hosts ChatroomsFragment, which loads
 * rooms from the test server and shows each room's name, online count, lock and unread count.
 * Tapping a row opens ChatroomActivity, asks for a password, or shows a ban or deleted-room toast.
 * openedRoom consumes the started intent and returns its CHATROOM_NAME extra. row builds a fresh
 * view on every call, so the waits always read current data. stop halts the chatroom heartbeat
 * before stopping the server.
 */
package com.solberix.fragments;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.TestSite;

import com.miveren.chat.ChatroomActivity;
import com.miveren.chat.R;
import com.solberix.heartbeats.HeartbeatChatroom;
import com.solberix.utils.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomsFragmentTest {

	private TestSite site;
	private long lounge, secret;
	private Activity main;
	private ListView rooms;

	/** alice on the chatrooms tab; bob made the open Lounge, where he is, and Secret (password "pw") */
	@Before
	public void openTheChatroomsTab() throws Exception {
		site = new TestSite("alice", "bob");
		lounge = site.server.messaging.createChatroom("Lounge", "", "bob");
		secret = site.server.messaging.createChatroom("Secret", "pw", "bob");
		// One receive call from bob in the Lounge makes the server count him there, which gives
		// the online count of 1 that the first test checks.
		site.post("bob", "chatroom_receive.php", "currentroom", String.valueOf(lounge));
		site.signIn("alice");
		main = Robolectric.buildActivity(Activity.class).setup().get();
		// commitNow attaches the fragment at once, so its list view can be found on the next line.
		main.getFragmentManager().beginTransaction().add(android.R.id.content, new ChatroomsFragment()).commitNow();
		rooms = (ListView) main.findViewById(R.id.List_of_chatrooms);
		// Both rooms must have loaded from the server before any test taps a row.
		waitFor(() -> rooms.getCount() == 2);
	}

	@After
	public void stop() {
		HeartbeatChatroom.getInstance().stopHeartbeatChatroom();
		site.stop();
	}

	private View row(int position) {
		// Passing null as the convertView makes the adapter build a new row each time, so the
		// reads reflect its current data.
		return rooms.getAdapter().getView(position, null, rooms);
	}

	private void tap(int position) {
		// The position is also passed as the item id.
		rooms.performItemClick(row(position), position, position);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String openedRoom() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Also fails the test when the started activity is not the room screen.
		assertEquals(ChatroomActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("CHATROOM_NAME");
	}

	@Test
	public void theListShowsOnlineCountsAndLocksAndAnOpenRoomOpens() throws Exception {
		assertEquals("Lounge", text(row(0), R.id.list_row_chatroom_name));
		assertEquals("Online: ", text(row(0), R.id.list_row_chatroom_online));
		assertEquals("1", text(row(0), R.id.list_row_chatroom_user_count));
		assertEquals(View.GONE, row(0).findViewById(R.id.list_row_chatroom_private).getVisibility());
		assertEquals("Secret", text(row(1), R.id.list_row_chatroom_name));
		assertEquals("0", text(row(1), R.id.list_row_chatroom_user_count));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.list_row_chatroom_private).getVisibility());

		tap(0);
		// peek, unlike get, leaves the intent in place for openedRoom to consume.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("Lounge", openedRoom());
		assertEquals(lounge, SessionData.getInstance().getCurrentChatroom());
	}

	/** The Lounge opens, then Back: it stays the current room, its screen is not in front */
	@Test
	public void messagesOfARoomNotInFrontAreCountedOnTheListUntilItOpens() throws Exception {
		tap(0);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Runs the room screen through to destroy, so the Lounge stays the current room but no
		// room screen is in front, and the list must count its new messages.
		Robolectric.buildActivity(ChatroomActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
		site.post("bob", "chatroom_send.php", "currentroom", String.valueOf(lounge), "message", "one");
		site.post("bob", "chatroom_send.php", "currentroom", String.valueOf(lounge), "message", "two");
		// Two messages from bob give an unread count of 2 on the Lounge row.
		waitFor(() -> text(row(0), R.id.list_row_chatroom_unread_count).equals("2"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_row_chatroom_unread_count).getVisibility());

		tap(0);
		// Opening the room again clears the count, which hides it with INVISIBLE rather than GONE.
		waitFor(() -> row(0).findViewById(R.id.list_row_chatroom_unread_count).getVisibility() == View.INVISIBLE);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
	}

	@Test
	public void aPasswordRoomOpensWithItsPasswordOnly() throws Exception {
		tap(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the password field itself.
		EditText password = (EditText) shadowOf(dialog).getView();
		password.setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong password sets an error on the field, and no room is started.
		waitFor(() -> password.getError() != null);
		assertEquals("Invalid password", password.getError().toString());
		assertNull(shadowOf(main).peekNextStartedActivity());

		password.setText("pw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("Secret", openedRoom());
		assertEquals(secret, SessionData.getInstance().getCurrentChatroom());
		// The accepted password is stored in the session along with the room.
		assertEquals("pw", SessionData.getInstance().getCurrentChatroomPassword());
	}

	@Test
	public void aBannedUserAndADeletedRoomGetTheirNotices() throws Exception {
		site.server.messaging.ban(lounge, "alice");
		tap(0);
		// The ban is checked when the room is tapped, and a toast shows it instead of opening the
		// room.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("You have been banned from this chatroom", ShadowToast.getTextOfLatestToast());

		site.server.messaging.deleteChatroom(secret);
		tap(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("pw");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two toasts in all: the ban notice first, then the deleted-room notice.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("This chatroom no longer exists", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).peekNextStartedActivity());
		// A failed entry leaves the current chatroom at 0, the same value the heartbeat tests
		// expect after a kick.
		assertEquals(0, SessionData.getInstance().getCurrentChatroom());
	}
}
