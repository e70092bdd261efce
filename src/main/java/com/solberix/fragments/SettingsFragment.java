/*
 * Builds the settings screen from saved preferences and session data, then sends every tap through
 * one click handler. Name and status-message edits go through askText, which posts the new text
 * and leaves the screen update to a callback. Status and language choices use list dialogs whose
 * item order must match their value arrays. A picked picture comes back through onActivityResult
 * to uploadAvatar, which encodes and posts it on a worker thread and passes the HTTP result to
 * AvatarChangeHandler as a Message. Logout ends the chat session, opens login in a fresh task and
 * finishes the host activity.
 */
package com.solberix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveren.chat.InviteViaSmsActivity;
import com.miveren.chat.LoginActivity;
import com.miveren.chat.R;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.LogoutHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.utils.SessionData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The settings tab: the user's picture, name, status message and status, each changed on the
 * server; the language conversations are translated into; invites by SMS and logout.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

	/** Request code of the picture picker */
	private static final int PICK_AVATAR = 1;

	TextView statusMessageView, userNameView;
	/** The translation language codes, in the order of the language dialog's items */
	String[] languages;
	private ImageView avatarView, statusView;
	private TextView languageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		// Loaded before showLanguage runs below, because showLanguage looks the saved code up in
		// this array.
		languages = getResources().getStringArray(R.array.language_codes);
		avatarView = (ImageView) view.findViewById(R.id.imageViewUserProfilePhoto);
		statusView = (ImageView) view.findViewById(R.id.imageViewProfileUserStatus);
		userNameView = (TextView) view.findViewById(R.id.textViewProfileUserName);
		statusMessageView = (TextView) view.findViewById(R.id.textViewProfileUserStatusMessage);
		languageView = (TextView) view.findViewById(R.id.textViewTranslateConversation);
		String name = PreferenceHelper.get("USER_NAME");
		// PreferenceHelper.get returns "" for a missing key, so with no saved name the session's
		// name is shown instead.
		userNameView.setText(name.isEmpty() ? SessionData.getInstance().getName() : name);
		statusMessageView.setText(PreferenceHelper.get("STATUS_MESSAGE"));
		// With no saved status the value is "", which updateStatus shows as the available icon.
		updateStatus(PreferenceHelper.get("STATUS"));
		showLanguage();
		String avatar = SessionData.getInstance().getAvatarLink();
		// With no avatar link nothing is loaded, so the layout's own image stays in place.
		if (avatar != null && !avatar.isEmpty()) {
			LocalStorageFactory.getPicassoInstance().load(avatar).placeholder(R.drawable.default_avatar).into(avatarView);
		}
		// One listener serves all seven views, and onClick dispatches on the view id, so an id
		// added here also needs a branch there.
		for (int id : new int[] { R.id.imageViewUserProfilePhoto, R.id.textViewChangeUserName, R.id.textViewChangeStatusMessage,
				R.id.textViewChangeStatus, R.id.textViewInviteUsers, R.id.textViewTranslateConversation, R.id.textViewLogout }) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.imageViewUserProfilePhoto) {
			// The chosen picture comes back to onActivityResult under PICK_AVATAR.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR);
		} else if (id == R.id.textViewChangeUserName) {
			askText(R.string.settings_user_name, userNameView, URLFactory.getUserNameURL(), "name");
		} else if (id == R.id.textViewChangeStatusMessage) {
			askText(R.string.settings_status_message, statusMessageView, URLFactory.getStatusMessageURL(), "statusmessage");
		} else if (id == R.id.textViewChangeStatus) {
			// The labels come from status_labels but the listener gets status_values, so both
			// arrays must be the same length and in the same order.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_status)
					.setItems(R.array.status_labels, new StatusSelectListener(this, getResources().getStringArray(R.array.status_values)))
					.setNegativeButton(R.string.default_cancel_button_label, new DismissClickListener(this)).show();
		} else if (id == R.id.textViewTranslateConversation) {
			// The dismiss listener redraws the language line however the dialog closes, whether by
			// a pick or by cancel, so the line always shows what SELECTED_LANGUAGE_ONO then holds.
			new AlertDialog.Builder(getActivity()).setItems(R.array.language_names, new LanguageSelectListener(this))
					.setNegativeButton(R.string.default_cancel_button_label, new DismissClickListener(this))
					.setOnDismissListener(dialog -> showLanguage()).show();
		} else if (id == R.id.textViewInviteUsers) {
			startActivity(new Intent(getActivity(), InviteViaSmsActivity.class));
		} else if (id == R.id.textViewLogout) {
			// The chat session is ended before login opens; NEW_TASK with CLEAR_TASK empties the
			// back stack, so Back cannot return to this screen.
			LogoutHelper.chatLogout();
			startActivity(new Intent(getActivity(), LoginActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			getActivity().finish();
		}
	}

	/** Asks for a new user name or status message; OK sends it, and its callback shows it once the server has it */
	private void askText(int title, TextView shown, final String url, final String param) {
		// Filled with the current text, so pressing OK without editing sends the same value again.
		final EditText input = new EditText(getActivity());
		input.setText(shown.getText());
		new AlertDialog.Builder(getActivity()).setTitle(title).setView(input)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					String text = input.getText().toString();
					// The callback is chosen by the identity of the view passed in: userNameView
					// gets UserNameCallback, and any other view gets StatusMessageCallback.
					VolleyHelper helper = new VolleyHelper(getActivity(), url,
							shown == userNameView ? new UserNameCallback(this, text) : new StatusMessageCallback(this, text));
					// param is the POST field name, "name" or "statusmessage", paired with the URL
					// chosen in onClick.
					helper.addNameValuePair(param, text);
					helper.sendAjax();
				}).setNegativeButton(R.string.default_cancel_button_label, new CancelClickListener(this)).show();
	}

	/**
	 * busy and away have their own icons, while invisible and offline share the offline one; any
	 * other value, including "" or null, gives available, since equals is called on the literal.
	 */
	void updateStatus(String status) {
		statusView.setImageResource("busy".equals(status) ? R.drawable.status_busy
				: "away".equals(status) ? R.drawable.status_away
				: "invisible".equals(status) || "offline".equals(status) ? R.drawable.status_offline : R.drawable.status_available);
	}

	private void showLanguage() {
		// indexOf returns -1 when the saved code is not in languages (nothing saved gives ""), and
		// Math.max turns that into 0, so the first name is shown; language_names must follow the
		// order of language_codes.
		int index = Arrays.asList(languages).indexOf(PreferenceHelper.get("SELECTED_LANGUAGE_ONO"));
		languageView.setText(getString(R.string.settings_translate, getResources().getStringArray(R.array.language_names)[Math.max(index, 0)]));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or any other request code is ignored.
		if (requestCode == PICK_AVATAR && resultCode == Activity.RESULT_OK) {
			uploadAvatar(data.getData());
		}
	}

	/**
	 * Posts the picture (base64, with its file name) in a thread; AvatarChangeHandler gets the HTTP
	 * status as what and the answer as obj, and shows the picture once the server has taken it.
	 */
	private void uploadAvatar(final Uri picture) {
		// The application context, not the activity, is used by the worker thread and by the
		// failure toast.
		final Context context = getActivity().getApplicationContext();
		final AvatarChangeHandler handler = new AvatarChangeHandler(this, new CometchatCallbacks() {
			@Override
			public void successCallback() {
				// On success the view is loaded from the local picture's uri, so the new avatar is
				// not fetched back from the server.
				LocalStorageFactory.getPicassoInstance().load(picture).into(avatarView);
			}

			@Override
			public void failCallback() {
				Toast.makeText(context, R.string.avatar_change_failed, Toast.LENGTH_SHORT).show();
			}
		});
		new Thread(() -> {
			// Obtained before the try, so each upload sends exactly one message, whether it
			// succeeds or fails.
			Message message = handler.obtainMessage();
			try {
				// The whole file is read into memory and base64-encoded with NO_WRAP, so the value
				// has no line breaks inside the form field.
				String avatar = Base64.encodeToString(read(context.getContentResolver().openInputStream(picture)), Base64.NO_WRAP);
				HttpURLConnection connection = (HttpURLConnection) new URL(URLFactory.getAvatarUploadURL()).openConnection();
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					// A form-urlencoded body with three fields; each value is URL-encoded, so the
					// + and / of base64 reach the server unchanged.
					out.write(("basedata=" + URLEncoder.encode(SessionData.getInstance().getBaseData(), "UTF-8") + "&avatar_name="
							+ URLEncoder.encode(picture.getLastPathSegment(), "UTF-8") + "&avatar=" + URLEncoder.encode(avatar, "UTF-8"))
							.getBytes("UTF-8"));
				}
				// If an IOException comes before this line, what stays 0 (its value in a fresh
				// message) and obj holds the exception's text.
				message.what = connection.getResponseCode();
				message.obj = new String(read(connection.getInputStream()), "UTF-8");
			} catch (IOException e) {
				message.obj = e.toString();
			}
			handler.sendMessage(message);
		}).start();
	}

	/**
	 * Reads the stream to its end in 8192-byte chunks; the loop stops once read returns -1, or 0.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		// The stream is closed here, so callers pass it in and do not close it themselves.
		in.close();
		return bytes.toByteArray();
	}
}
