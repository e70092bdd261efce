/*
 * Tests phone-number registration and the profile step that ends it, against a ChatServer under
 * cometchat/. The server's registration part records the codes it sends and the profiles and
 * contacts it receives. The first test follows the screens from splash through login, phone
 * number, country picker and verification. Each started intent is handed to next, which builds the
 * following activity. The second test registers and verifies a phone over HTTP with post, saves
 * the results to preferences itself, and starts the profile screen directly.
 */
package com.miveren.chat;

import static com.miveren.chat.LoginActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import chatserver.ChatServer;

import com.solberix.helpers.PreferenceHelper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private ChatServer server;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer(0, "cometchat/");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the activity that from started last */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent is cleared after reading so that later peeks on the same activity see only
		// newer starts.
		shadowOf(from).clearNextStartedActivities();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void aNewUserRegistersThePhoneNumberOfAPickedCountryAndVerifiesTheResentCode() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Two seconds of looper time let the splash screen's delayed start of the login screen
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		LoginActivity login = next(splash, LoginActivity.class);
		login.findViewById(R.id.textViewUserRegisterLink).performClick();
		// The register link needs a URL too and fails the same way as login, starting nothing.
		assertEquals("Invalid URL", login.urlField.getError().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		/** A new install: only the site is typed, and the register link finds its install folder */
		login.urlField.setText(server.getUrl());
		login.findViewById(R.id.textViewUserRegisterLink).performClick();
		// Peeking instead of getting leaves the intent for next to consume.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("cometchat/", PreferenceHelper.get("COMETCHAT_FOLDER"));
		PhoneNumberActivity phone = next(login, PhoneNumberActivity.class);

		// The button is a Spinner, as read back below; a touch down dispatched to it is what opens
		// the country picker.
		phone.findViewById(R.id.buttonSelectCountry).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		SelectCountryActivity select = next(phone, SelectCountryActivity.class);
		// The picker's content holds a search field as child 0 and the result list as child 1,
		// reached by position.
		ViewGroup picker = (ViewGroup) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) picker.getChildAt(0)).setText("ind");
		ListView countries = (ListView) picker.getChildAt(1);
		// The text "ind" leaves two countries; the first, India, sets the code 91 on the phone
		// screen.
		waitFor(() -> countries.getCount() == 2);
		countries.performItemClick(null, 0, 0);
		waitFor(() -> "91".equals(phone.countryCodeField.getText().toString()));
		assertEquals("India", ((Spinner) phone.findViewById(R.id.buttonSelectCountry)).getSelectedItem());

		phone.phoneNumberField.setText("9876543");
		phone.findViewById(R.id.buttonSubmitPhoneNumber).performClick();
		// Seven digits are one short of the minimum of eight, so no code goes to 919876543, the
		// country code joined to the number.
		assertEquals("Phone number can not be short than 8 numbers", phone.phoneNumberField.getError().toString());
		assertTrue(server.registration.sentCodes("919876543").isEmpty());

		phone.phoneNumberField.setText("98765432");
		phone.findViewById(R.id.buttonSubmitPhoneNumber).performClick();
		waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
		VerficiationActivity verify = next(phone, VerficiationActivity.class);
		// The stored phone is the country code followed by the number, 91 then 98765432.
		assertEquals("9198765432", PreferenceHelper.get("CURRENT_PHONE"));
		List<String> sms = server.registration.sentCodes("9198765432");
		// The server keeps adding to this same list, which is why the later wait on its size sees
		// the resent code.
		assertEquals(1, sms.size());

		// Appending a digit gives a code that cannot match.
		verify.codeInput.setText(sms.get(0) + "1");
		verify.findViewById(R.id.verifyButton).performClick();
		waitFor(() -> verify.codeInput.getError() != null);
		assertEquals("Wrong verification code", verify.codeInput.getError().toString());

		verify.findViewById(R.id.resendButton).performClick();
		waitFor(() -> sms.size() == 2);
		verify.codeInput.setText(sms.get(1));
		verify.findViewById(R.id.verifyButton).performClick();
		waitFor(verify::isFinishing);
		Intent next = shadowOf(verify).getNextStartedActivity();
		assertEquals(CreateProfileActivity.class.getName(), next.getComponent().getClassName());
		// Verifying leads to the profile screen, passing the TEMP_ID kept in preferences, with
		// registration status 2.
		assertEquals(PreferenceHelper.get("TEMP_ID"), next.getStringExtra("TEMP_ID"));
		assertEquals("2", PreferenceHelper.get("REGISTRATION_STATUS"));
	}

	private String post(String path, String form) throws Exception {
		// setDoOutput makes this a POST of the form to the chat folder, and the whole reply body
		// is returned as text.
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "cometchat/" + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void theProfileGetsItsNameAndPickedPictureAndTheContactsGoToTheServer() throws Exception {
		PreferenceHelper.save("BASE_URL", server.getUrl());
		PreferenceHelper.save("COMETCHAT_FOLDER", "cometchat/");
		PhoneContacts.install("Ann", "5550101", "Bob", "5550102");
		// Registering answers with a temp_id in JSON, and verifying it with the first code sent
		// does over HTTP what the screens did in the first test.
		String tempId = new JSONObject(post("phone_register.php", "action=register&phone=4915112345678")).getString("temp_id");
		post("phone_register.php", "action=verify&temp_id=" + tempId + "&code=" + server.registration.sentCodes("4915112345678").get(0));
		PreferenceHelper.save("CURRENT_PHONE", "4915112345678");
		Intent intent = new Intent(PreferenceHelper.getContext(), CreateProfileActivity.class).putExtra("TEMP_ID", tempId);
		CreateProfileActivity profile = Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();

		profile.findViewById(R.id.buttonCreateProfile).performClick();
		assertEquals("Please enter a username", profile.usernameField.getError().toString());

		profile.findViewById(R.id.imageViewUserProfileUploadImage).performClick();
		// The picture button starts a chooser for result with request code 1, wrapping an
		// ACTION_PICK intent.
		ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// The bytes are written to the file at imageUri, and RESULT_OK is then returned with no
		// data, so the activity takes the picture from that file.
		try (OutputStream out = new FileOutputStream(CreateProfileActivity.imageUri.getPath())) {
			out.write(picture);
		}
		shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, null);

		profile.usernameField.setText("Zoe");
		profile.findViewById(R.id.buttonCreateProfile).performClick();
		waitFor(profile::isFinishing);
		assertEquals(CometChatActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
		assertEquals("Zoe", server.registration.profile("4915112345678").name);
		// The server stored exactly the bytes written to the file.
		assertArrayEquals(picture, server.registration.profile("4915112345678").avatar);
		// The contacts upload ends after the activity finishes, so it is waited for; the numbers
		// arrive in the provider's row order.
		waitFor(() -> !server.registration.contacts("4915112345678").isEmpty());
		assertEquals(Arrays.asList("5550101", "5550102"), server.registration.contacts("4915112345678"));
	}
}
