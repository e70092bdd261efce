/*
 * Robolectric tests of the settings tab in the main screen. Each change (status, status message,
 * name, translation language, avatar) is sent to the test server and shows on screen only once the
 * server took it. Logout and the invite row start their own screens. answer and pick drive a row's
 * dialog and then idle the main looper so the click handlers run. The server's state is read
 * through ChatServer and through bob's receive.php answer, which shows how other users see alice.
 */
package com.solberix.fragments;

import static chatserver.TestSite.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chatserver.ChatServer;
import chatserver.TestSite;

import com.miveren.chat.CometChatActivity;
import com.miveren.chat.InviteViaSmsActivity;
import com.miveren.chat.LoginActivity;
import com.miveren.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.SessionData;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	private TestSite site;
	private ChatServer server;
	private CometChatActivity main;
	private SettingsFragment settings;

	/** alice, logged in, on the settings tab */
	@Before
	public void openTheSettingsTab() throws Exception {
		site = new TestSite("alice", "bob");
		server = site.server;
		site.signIn("alice");
		main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
		// Clicking the tab places SettingsFragment in tabContent, where the next line finds it.
		main.findViewById(R.id.tabSettings).performClick();
		settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.tabContent);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Types the text into the dialog of a row and answers OK */
	private void answer(int row, String text) {
		main.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work that the OK click posted, so the caller can check results
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pick(int row, int item) {
		main.findViewById(row).performClick();
		// item is the index in the dialog's list; the tests use 1 for busy status and 2 for
		// French.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int statusIcon() {
		// The shadow records which resource the status image was created from, so the icon can be
		// compared by drawable id.
		return shadowOf(((ImageView) main.findViewById(R.id.imageViewProfileUserStatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void statusStatusMessageNameAndLanguageReachTheServerAndShow() throws Exception {
		pick(R.id.textViewChangeStatus, 1);
		// The icon only changes after the server accepted the status, so the test waits for it
		// before reading the server's state.
		waitFor(() -> statusIcon() == R.drawable.status_busy);
		assertEquals("busy", server.messaging.status("alice"));

		answer(R.id.textViewChangeStatusMessage, "At lunch");
		waitFor(() -> settings.statusMessageView.getText().toString().equals("At lunch"));
		assertEquals("At lunch", server.settings.statusMessage("alice"));

		answer(R.id.textViewChangeUserName, "Alice A.");
		waitFor(() -> settings.userNameView.getText().toString().equals("Alice A."));
		assertEquals("Alice A.", server.settings.name("alice"));
		// Bob's poll answer carries alice's buddy entry, whose n and m fields must hold the new
		// name and status message.
		String bobsBuddies = site.post("bob", "receive.php");
		assertTrue(bobsBuddies, bobsBuddies.contains("\"n\":\"Alice A.\"") && bobsBuddies.contains("\"m\":\"At lunch\""));

		// The language choice is only saved to preferences, so the assertions need no wait.
		pick(R.id.textViewTranslateConversation, 2);
		assertEquals("fr", PreferenceHelper.get("SELECTED_LANGUAGE_ONO"));
		assertEquals("Translate conversations: French", ((TextView) main.findViewById(R.id.textViewTranslateConversation)).getText().toString());
	}

	@Test
	public void changesTheServerDidNotGetAreNotShown() throws Exception {
		String name = settings.userNameView.getText().toString();
		// With the server stopped, the status message request fails.
		server.stop();
		answer(R.id.textViewChangeStatusMessage, "At lunch");
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// waitFor serves only as a one-second real-time pause here, given to the failed request
		// before the network is removed.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		// Without an active network, the name change and the status change below are both refused.
		shadowOf(network).setActiveNetworkInfo(null);
		answer(R.id.textViewChangeUserName, "Alice A.");
		pick(R.id.textViewChangeStatus, 1);
		assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
		// Two toasts in all for the three refused changes, the latest being the connection notice.
		assertEquals(2, ShadowToast.shownToastCount());
		// None of the refused changes shows: the status message is empty, the name is unchanged
		// and the icon is still available.
		assertEquals("", settings.statusMessageView.getText().toString());
		assertEquals(name, settings.userNameView.getText().toString());
		assertEquals(R.drawable.status_available, statusIcon());
	}

	@Test
	public void aPickedAvatarIsUploadedAndItsLinkKept() throws Exception {
		// The decoded bytes are written to a file in the cache dir and handed to the fragment as
		// the picked image.
		byte[] png = java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
		File picture = new File(main.getCacheDir(), "me.png");
		Files.write(picture.toPath(), png);
		// Calls onActivityResult directly with request code 1 and RESULT_OK, as a picker returning
		// this file would.
		settings.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The test waits until the server holds a link and the session holds the same one.
		waitFor(() -> server.settings.avatarLink("alice") != null
				&& server.settings.avatarLink("alice").equals(SessionData.getInstance().getAvatarLink()));
		// Downloading from the link must return exactly the bytes that were uploaded.
		assertArrayEquals(png, new URL(server.settings.avatarLink("alice")).openStream().readAllBytes());
		// Bob sees the link in field a of alice's buddy entry.
		assertTrue(site.post("bob", "receive.php").contains("\"a\":\"" + server.settings.avatarLink("alice") + "\""));
	}

	@Test
	public void logoutEndsTheSessionAndReturnsToLoginAndTheInviteRowOpensSmsInvites() throws Exception {
		main.findViewById(R.id.textViewInviteUsers).performClick();
		assertEquals(InviteViaSmsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The session token is kept so the test can later check that the server no longer accepts
		// it.
		String token = SessionData.getInstance().getBaseData();
		main.findViewById(R.id.textViewLogout).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", PreferenceHelper.get("LOGGED_IN"));
		// Logout ends the server session asynchronously, so the test polls until the token gets
		// result 0.
		waitFor(() -> signedIn(token).equals("{\"result\":\"0\"}"));
	}

	/** What the server answers to a request with this session token */
	private String signedIn(String token) {
		// Posts an empty status message together with the token; any I/O failure turns into an
		// AssertionError and fails the test.
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "cometchat/status_message.php").openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(("statusmessage=&basedata=" + token).getBytes(StandardCharsets.UTF_8));
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
