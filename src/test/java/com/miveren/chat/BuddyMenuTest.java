/*
 * Robolectric tests for the one-on-one chat screen's menu and the unblock screen, run against a
 * local chat server where alice is signed in and bob and carol are registered. Each test builds
 * screens with Robolectric.buildActivity and drives them through menu items, dialog buttons and
 * list clicks. It then uses waitFor to let the server round trip finish before checking both the
 * app (toasts, finishing state, local Buddy and OneOnOneMessage rows) and the server's own
 * records. A fresh server is started before every test and stopped after it.
 */
package com.miveren.chat;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;
import chatserver.SettingsEndpoints;
import chatserver.TestSite;

import com.solberix.models.Buddy;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.SessionData;
import com.solberix.videochat.OutgoingCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat menu's block, report, profile and clear, and the unblock screen */
@RunWith(RobolectricTestRunner.class)
public class BuddyMenuTest {

	private TestSite site;
	private ChatServer server;
	/**
	 * These are server-side user ids, read after sign-in and used both as buddy ids in intents and
	 * inside the expected server answers.
	 */
	private long bob, carol;

	/** alice is logged in; bob and carol are her buddies */
	@Before
	public void startServer() throws Exception {
		site = new TestSite("alice", "bob", "carol");
		server = site.server;
		site.signIn("alice");
		bob = site.id("bob");
		carol = site.id("carol");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private SingleChatActivity openChat(long id, String name) {
		// The chat screen is given only an id and a name, so a matching local Buddy row is saved
		// before the activity is built.
		Buddy buddy = new Buddy();
		buddy.buddyId = id;
		buddy.name = name;
		buddy.save();
		Intent intent = new Intent().putExtra("BUDDY_ID", id).putExtra("BUDDY_NAME", name);
		return Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
	}

	/** Picks the menu item and gives the dialog it opens */
	private static AlertDialog menu(SingleChatActivity chat, int item) {
		chat.onOptionsItemSelected(new RoboMenuItem(item));
		// Returns the most recent dialog Robolectric saw, so if the item opens none, this is an
		// older dialog or null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** alice's blocked users, as the server lists them: id -> name */
	private String blocked() throws Exception {
		return site.post("alice", "blocked_users.php");
	}

	private UnblockuserActivity openUnblock() {
		return Robolectric.buildActivity(UnblockuserActivity.class).setup().get();
	}

	@Test
	public void blockingFromTheChatMenuRemovesTheBuddyAndAFailureKeepsTheChat() throws Exception {
		SingleChatActivity chat = openChat(bob, "bob");
		menu(chat, R.id.custom_action_block_user).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Blocking closes the chat only after the server answers, so the test waits for that. It
		// then checks that the local row is gone and that the server lists bob under his id.
		waitFor(chat::isFinishing);
		assertNull(Buddy.getBuddyDetails(bob));
		assertEquals("{\"" + bob + "\":{\"id\":\"" + bob + "\",\"name\":\"bob\"}}", blocked());

		// Id 999 is not one of the site's users, so the block is expected to fail with a toast
		// while the chat stays open.
		SingleChatActivity nobody = openChat(999, "nobody");
		menu(nobody, R.id.custom_action_block_user).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error while blocking error", ShadowToast.getTextOfLatestToast());
		assertFalse(nobody.isFinishing());
	}

	@Test
	public void thePickedBlockedUsersAreUnblockedAndNothingPickedIsSaid() throws Exception {
		server.messaging.block("alice", "bob");
		server.messaging.block("alice", "carol");
		UnblockuserActivity screen = openUnblock();
		ListView list = (ListView) screen.findViewById(R.id.my_android_list);
		// The list fills from the server after the screen starts, so the test waits until both
		// rows are present.
		waitFor(() -> list.getCount() == 2);
		assertEquals("Unblock users", screen.getSupportActionBar().getTitle());
		Button unblock = (Button) screen.findViewById(R.id.unblockButton);
		// With nothing picked, the expected answer is a toast asking for a selection.
		unblock.performClick();
		assertEquals("Please select a user to unblock", ShadowToast.getTextOfLatestToast());

		// Row order is not assumed; the test picks whichever row shows bob.
		int row = list.getItemAtPosition(0).equals("bob") ? 0 : 1;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		unblock.performClick();
		// The screen finishes right on the click, before the server answers, so the removal on the
		// server is awaited separately below.
		assertTrue(screen.isFinishing());
		waitFor(() -> {
			// BooleanSupplier cannot throw checked exceptions, so an HTTP failure is rethrown as
			// an AssertionError.
			try {
				return !blocked().contains("bob");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Only the picked user is unblocked, and carol stays on the server's list.
		assertTrue(blocked().contains("carol"));
	}

	@Test
	public void anEmptyListShowsItsTextAndAFailedUnblockItsError() throws Exception {
		UnblockuserActivity empty = openUnblock();
		TextView emptyText = (TextView) empty.findViewById(R.id.unblock_empty_message);
		// The empty text appears once the server's empty answer arrives, and the unblock button
		// stays disabled.
		waitFor(() -> emptyText.getVisibility() == View.VISIBLE);
		assertEquals("You have not blocked anyone", emptyText.getText().toString());
		assertFalse(empty.findViewById(R.id.unblockButton).isEnabled());

		server.messaging.block("alice", "bob");
		UnblockuserActivity screen = openUnblock();
		ListView list = (ListView) screen.findViewById(R.id.my_android_list);
		waitFor(() -> list.getCount() == 1);
		// bob is unblocked directly on the server while the screen still lists him, so the unblock
		// the app sends for him next is expected to fail.
		site.post("alice", "unblock.php", "to", String.valueOf(bob));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		screen.findViewById(R.id.unblockButton).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error while unblocking error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReportReachesTheServerWithItsToken() throws Exception {
		// The report dialog's custom view is the EditText that holds the reason.
		AlertDialog dialog = menu(openChat(bob, "bob"), R.id.custom_action_report_conversation);
		((EditText) shadowOf(dialog).getView()).setText("spam");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.settings.reports.size() == 1);
		// The server keeps one report holding the reporter, the reported id as a string, and the
		// reason.
		assertEquals(new SettingsEndpoints.Report("alice", String.valueOf(bob), "spam"), server.settings.reports.get(0));
	}

	@Test
	public void aConfirmedCallRequestStartsTheCallScreenOnItsRoom() throws Exception {
		SingleChatActivity chat = openChat(bob, "bob");
		// Cancel first, then confirm. Exactly one call on the server shows the cancel sent
		// nothing.
		menu(chat, R.id.custom_action_video_call).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		menu(chat, R.id.custom_action_video_call).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		assertEquals(1, server.settings.calls.size());
		SettingsEndpoints.Call call = server.settings.calls.get(0);
		assertEquals(String.valueOf(bob), call.buddyId());
		Intent screen = shadowOf(chat).getNextStartedActivity();
		assertEquals(OutgoingCallActivity.class.getName(), screen.getComponent().getClassName());
		// ROOM_NAME is the server's room without its first character. AUDIO_ONLY_CALL is read with
		// default true, so false proves the extra was set.
		assertEquals(call.room().substring(1), screen.getStringExtra("ROOM_NAME"));
		assertEquals(String.valueOf(bob), screen.getStringExtra("CALLER_ID"));
		assertFalse(screen.getBooleanExtra("AUDIO_ONLY_CALL", true));
	}

	@Test
	public void theProfileOpensFromTheChatMenu() throws Exception {
		SingleChatActivity chat = openChat(bob, "bob");
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.custom_action_view_profile));
		// The profile item starts its activity directly, with no dialog to confirm.
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(bob, intent.getLongExtra("BUDDY_ID", 0));
		ViewBuddyProfileActivity profile = Robolectric.buildActivity(ViewBuddyProfileActivity.class, intent).setup().get();
		assertEquals("Profile of bob", profile.getSupportActionBar().getTitle());
	}

	@Test
	public void clearingEmptiesOnlyThisConversation() throws Exception {
		long me = SessionData.getInstance().getId();
		// Two messages belong to the conversation with bob (one each way) and one to carol's, so
		// only the first two should show and be cleared.
		new OneOnOneMessage(1, bob, me, "hi alice", 1, 0, 1, "10", "", 1).save();
		new OneOnOneMessage(2, me, bob, "hi bob", 2, 1, 1, "10", "", 0).save();
		new OneOnOneMessage(3, carol, me, "hi from carol", 3, 0, 1, "10", "", 1).save();
		SingleChatActivity chat = openChat(bob, "bob");
		assertEquals(2, chat.messageListView.getCount());
		// Clearing is synchronous, so the list and the database are checked without waiting.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.custom_action_clear_conversation));
		assertEquals(0, chat.messageListView.getCount());
		assertTrue(OneOnOneMessage.getAllMessages(me, bob).isEmpty());
		assertEquals(1, OneOnOneMessage.getAllMessages(me, carol).size());
	}
}
