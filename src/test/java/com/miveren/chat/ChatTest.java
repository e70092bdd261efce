/*
 * Runs the app's login, buddy list, announcements, chat and picture-download screens under
 * Robolectric against a local ChatServer that each test starts with three users sharing one
 * password. A test logs in through LoginActivity and opens screens with the intents the app itself
 * sends. It plays the other users by posting forms to the server's PHP addresses. Because the app
 * talks to the server on its own threads, checks wait in loops: waitForHeartbeat advances the
 * looper clock so the next poll fires, while idle only runs what is due.
 */
package com.miveren.chat;

import static com.miveren.chat.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import chatserver.ChatServer;

import com.solberix.heartbeats.HeartbeatOneOnOne;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.OneOnOneMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** A 1x1 PNG */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

	/**
	 * A new server for each test, created in startServer and stopped in stopServer.
	 */
	private ChatServer server;

	@Before
	public void startServer() throws Exception {
		// post builds its addresses from getUrl() plus this same prefix.
		server = new ChatServer(0, "cometchat/");
		server.addUser("alice", "secret");
		server.addUser("bob", "secret");
		server.addUser("carol", "secret");
	}

	@After
	public void stopServer() {
		// The heartbeat is reached through a singleton that outlives the test, so it is stopped
		// before its server goes away.
		HeartbeatOneOnOne.getInstance().stopHeartbeatOneOnOne();
		server.stop();
	}

	/** Logs in through the login screen and opens the main screen it starts */
	private CometChatActivity login(String user) throws Exception {
		// setup() takes the activity through its lifecycle until it is shown.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.urlField.setText(server.getUrl());
		login.usernameField.setText(user);
		login.passwordField.setText("secret");
		login.loginButton.performClick();
		// The login screen finishes only after the server has answered, so this waits out the
		// network call.
		waitFor(login::isFinishing);
		// The main screen is built from the intent the login screen started, as the system would
		// build it.
		CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// login returns only once this preference has been filled.
		waitFor(() -> !PreferenceHelper.get("JSON_PHP_DATA").isEmpty());
		return main;
	}

	/** Opens the chat with a buddy as a tap on the buddy list does */
	private SingleChatActivity openChat(String buddy) throws Exception {
		// These are the same extras the buddy list tap sends; the buddy list test checks BUDDY_ID
		// on that intent.
		Intent intent = new Intent().putExtra("BUDDY_ID", server.messaging.userId(buddy)).putExtra("BUDDY_NAME", buddy);
		return Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
	}

	/** What another user's app sends: a form, or a multipart upload when a file is given */
	private String post(String path, String user, String form, byte[] file) throws Exception {
		// Each call first logs the user in through login.php to get a basedata token. The nested
		// call passes a null user, so it sends an empty token and goes no deeper.
		String token = user == null ? "" : new JSONObject(post("login.php", null, "username=" + user + "&password=secret", null)).getString("basedata");
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "cometchat/" + path).openConnection();
		connection.setDoOutput(true);
		// The plain form, with the token appended as one more field.
		byte[] body = (form + "&basedata=" + token).getBytes(StandardCharsets.UTF_8);
		if (file != null) {
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			// For an upload, form holds only the recipient id, which is sent as the to field.
			String head = "--b\r\nContent-Disposition: form-data; name=\"basedata\"\r\n\r\n" + token + "\r\n--b\r\nContent-Disposition: form-data; name=\"to\"\r\n\r\n" + form
					+ "\r\n--b\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"photo.png\"\r\n\r\n";
			// ISO-8859-1 maps each byte to one char and back unchanged, so the file bytes arrive
			// intact; UTF-8 would rewrite bytes of 0x80 and above.
			body = (head + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--b--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		// The stream is closed before the response is read, which ends the request body.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static File file(String name, byte[] data) throws Exception {
		// Written under the app's cache directory, where the faked picker results below point.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** Like waitFor, but the app's clock runs too, so that the heartbeat polls again */
	private static void waitForHeartbeat(BooleanSupplier condition) throws Exception {
		// The loop allows twenty seconds in all. Each round moves the main looper's clock 200 ms
		// so delayed posts such as the next poll run, and the sleep gives the app's network
		// threads time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
		}
	}

	/** Lets the app run for a while, for answers that change nothing */
	private static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Runs only the tasks already due, without moving the looper clock.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static TextView text(ListView list, int position, int id) {
		// Builds a fresh row from the adapter, so it reads the adapter's data without any layout
		// pass.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void theMainScreenOpensOnTheBuddiesAndTheAnnouncementsTabClearsItsBadge() throws Exception {
		// Posted before login, so the announcement is waiting when Alice's heartbeat starts, and
		// the badge shows 1.
		server.messaging.announce("Welcome <b>all</b>");
		CometChatActivity main = login("alice");
		assertTrue(main.getFragmentManager().findFragmentById(R.id.tabContent) instanceof com.solberix.fragments.OneOnOneFragment);
		TextView badge = (TextView) main.findViewById(R.id.tabTextViewBadgeCount);
		waitForHeartbeat(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.tabAnnouncements).performClick();
		ListView announcements = (ListView) main.findViewById(R.id.listViewAnnouncement);
		// The bold markup is stripped from the shown text, and opening the tab hides the badge.
		assertEquals("Welcome all", text(announcements, 0, R.id.list_row_announcement_original_message).getText().toString());
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void theBuddyListShowsStatusAndUnreadCountAndSearchFiltersIt() throws Exception {
		CometChatActivity main = login("alice");
		ListView buddies = (ListView) main.findViewById(R.id.List_of_users);
		// Alice's buddies are bob and carol.
		waitForHeartbeat(() -> buddies.getCount() == 2);
		// Bob's message puts him at row 0 with one unread.
		post("send.php", "bob", "to=" + server.messaging.userId("alice") + "&message=hi", null);
		waitForHeartbeat(() -> "1".equals(text(buddies, 0, R.id.list_row_buddylist_unread_count).getText().toString()));
		assertEquals("bob", text(buddies, 0, R.id.list_row_buddylist_name).getText().toString());
		assertEquals(R.drawable.status_available, shadowOf(((android.widget.ImageView) buddies.getAdapter().getView(0, null, buddies)
				.findViewById(R.id.list_row_buddylist_status)).getDrawable()).getCreatedFromResId());

		SearchView search = (SearchView) main.findViewById(R.id.searchViewBuddies);
		// An upper-case query still finds carol, and clearing it brings back both rows.
		search.setQuery("CAR", false);
		assertEquals(1, buddies.getCount());
		assertEquals("carol", text(buddies, 0, R.id.list_row_buddylist_name).getText().toString());
		search.setQuery("", false);
		assertEquals(2, buddies.getCount());

		// A tap on bob's row starts the chat with his id.
		buddies.performItemClick(null, 0, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(server.messaging.userId("bob"), chat.getLongExtra("BUDDY_ID", 0));
	}

	@Test
	public void aChatSendsTextWithASmileyPicturesAndVideosAndShowsTheBuddysMessagesAndPictures() throws Exception {
		login("alice");
		SingleChatActivity chat = openChat("bob");
		ListView messages = chat.messageListView;
		chat.messageField.setText("hi ");
		// The cursor sits after "hi ", where the smiley goes; the sent row then shows it as one
		// image span.
		chat.messageField.setSelection(3);
		chat.findViewById(R.id.buttonSendSmiley).performClick();
		RelativeLayout smileys = (RelativeLayout) chat.findViewById(R.id.footer_for_emoticons);
		assertEquals(View.VISIBLE, smileys.getVisibility());
		((GridView) smileys.getChildAt(0)).performItemClick(null, 0, 0);
		chat.findViewById(R.id.buttonSendMessage).performClick();
		waitFor(() -> messages.getCount() == 1);
		Spanned shown = (Spanned) text(messages, 0, R.id.textViewChatMessage).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		assertTrue(shown.toString().startsWith("hi "));

		// Fakes the result the chat gets back for request code 2 with a picture file, and then
		// code 4 with a video file; each adds one row.
		chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("mine.png", PNG))));
		waitFor(() -> messages.getCount() == 2);
		chat.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("clip.mp4", new byte[] { 0, 0, 0, 24 }))));
		waitFor(() -> messages.getCount() == 3);
		assertEquals("Video", text(messages, 2, R.id.textViewChatMessage).getText().toString());

		// Bob's text reaches Alice only through the heartbeat, so this wait moves the looper
		// clock.
		post("send.php", "bob", "to=" + server.messaging.userId("alice") + "&message=hello alice", null);
		waitForHeartbeat(() -> messages.getCount() == 4);
		assertEquals("hello alice", text(messages, 3, R.id.textViewChatMessage).getText().toString());

		// Bob uploads a picture to Alice. The wait passes only once the fifth row's type is "8",
		// and the row's image view is then visible.
		post("upload_image.php", "bob", String.valueOf(server.messaging.userId("alice")), PNG);
		waitForHeartbeat(() -> messages.getCount() == 5 && "8".equals(((OneOnOneMessage) messages.getItemAtPosition(4)).type));
		assertEquals(View.VISIBLE, messages.getAdapter().getView(4, null, messages).findViewById(R.id.imageViewChatImage).getVisibility());

		// Row 1 is Alice's own picture. Tapping it starts the preview with that message's
		// imageUrl, and the close button finishes the preview.
		messages.performItemClick(null, 1, 1);
		Intent preview = shadowOf(chat).getNextStartedActivity();
		assertEquals(((OneOnOneMessage) messages.getItemAtPosition(1)).imageUrl, preview.getStringExtra("IMAGE_URL"));
		ImagePreviewActivity previewActivity = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
		previewActivity.findViewById(R.id.imageViewClosePreviewPopup).performClick();
		assertTrue(previewActivity.isFinishing());
	}

	@Test
	public void aPictureThatCannotBeFetchedLeavesTheNextOneToBeSaved() throws Exception {
		// the first picture is not there; the second takes a second to come
		HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// slow.png gets the picture after one second; any other path gets a 404 with no body (-1).
		pictures.createContext("/", exchange -> {
			boolean slow = exchange.getRequestURI().getPath().equals("/slow.png");
			if (slow) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt, as on stop, ends the exchange with no answer.
					return;
				}
			}
			exchange.sendResponseHeaders(slow ? 200 : 404, slow ? PNG.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(slow ? PNG : new byte[0]);
			}
		});
		// A pool lets the slow request wait without holding up the other one.
		pictures.setExecutor(Executors.newCachedThreadPool());
		pictures.start();
		try {
			String to = "to=" + server.messaging.userId("alice") + "&message=";
			// Both messages carry an img tag pointing at this server, URL-encoded into the form,
			// and both are sent before Alice logs in.
			String base = "<img src=\"http://127.0.0.1:" + pictures.getAddress().getPort() + "/";
			post("send.php", "bob", to + URLEncoder.encode(base + "missing.png\"/>", StandardCharsets.UTF_8), null);
			// The server's answer carries the new message's id, which the app stores as its remote
			// id.
			long slow = new JSONObject(post("send.php", "bob", to + URLEncoder.encode(base + "slow.png\"/>", StandardCharsets.UTF_8), null)).getLong("id");
			login("alice");
			long bob = server.messaging.userId("bob");
			// Passes once the slow picture's message reaches type "8", even though the earlier
			// download of the missing picture failed.
			waitForHeartbeat(() -> OneOnOneMessage.findByRemoteId(slow, bob) != null && "8".equals(OneOnOneMessage.findByRemoteId(slow, bob).type));
		} finally {
			// stop(0) does not wait for open exchanges.
			pictures.stop(0);
		}
	}

	@Test
	public void emptyBlockedUnuploadedAndOfflineMessagesAreNotShownAsSent() throws Exception {
		login("alice");
		// A block between bob and alice is set on the server before the chat opens.
		server.messaging.block("bob", "alice");
		SingleChatActivity chat = openChat("bob");
		chat.findViewById(R.id.buttonSendMessage).performClick();
		assertEquals("Cannot send empty message.", ShadowToast.getTextOfLatestToast());

		chat.messageField.setText("anyone?");
		chat.findViewById(R.id.buttonSendMessage).performClick();
		chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("mine.png", PNG))));
		// Gives the blocked text and picture time to be answered; the server is then stopped so
		// the video upload cannot reach it.
		idle(1500);
		server.stop();
		chat.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("clip.mp4", PNG))));
		idle(1500);
		// None of the three attempts became a row.
		assertEquals(0, chat.messageListView.getCount());

		ConnectivityManager network = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next text and picture are refused at once with a toast.
		shadowOf(network).setActiveNetworkInfo(null);
		chat.messageField.setText("offline");
		chat.findViewById(R.id.buttonSendMessage).performClick();
		chat.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("mine.png", PNG))));
		// Three toasts in all: the empty message and the two offline sends. So the blocked and
		// server-down attempts showed none.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
	}
}
