package com.miveren.chat;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solberix.adapters.InviteViaSmsAdapter;
import com.solberix.custom.ContactsCompletionView;
import com.solberix.helpers.ContactsHelper;
import com.solberix.jsonphp.Invite;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Mobile;
import com.solberix.pojos.ContactPojo;
import com.solberix.utils.SuperActivity;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites contacts of the phone by SMS: pick them by name, write the message, send.
 */
public class InviteViaSmsActivity extends SuperActivity implements TokenCompleteTextView.TokenListener {

	InviteViaSmsAdapter adapter;
	ContactsCompletionView contactsView;
	Invite inviteLang;
	Mobile mobileLang;
	List selectedContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_via_sms);
		contactsView = (ContactsCompletionView) findViewById(R.id.searchView);
		if (JsonPhp.getInstance().getNewMobile() != null) {
			inviteLang = JsonPhp.getInstance().getNewMobile().getInvite();
		}
		if (JsonPhp.getInstance().getLang() != null) {
			mobileLang = JsonPhp.getInstance().getLang().getMobile();
		}
		findViewById(R.id.buttonSendInvite).setOnClickListener(
				new InviteViaSmsSendListener(this, (EditText) findViewById(R.id.editTextInviteSMS)));
		findViewById(R.id.buttonCancelInvite).setOnClickListener(new InviteViaSmsCloseListener(this));
		ContactsHelper.loadContacts(this, new InviteViaSmsContactsCallback(this, (ProgressBar) findViewById(R.id.progressBarContacts)));
	}

	/** The message by SMS, in as many parts as needed, to each picked contact */
	void sendInvites(String message) {
		if (selectedContacts.isEmpty()) {
			Toast.makeText(this, R.string.invite_no_contact_picked, Toast.LENGTH_LONG).show();
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		for (Object contact : selectedContacts) {
			smsManager.sendMultipartTextMessage(((ContactPojo) contact).phone, null, parts, null, null);
		}
		Toast.makeText(this, R.string.invites_sent, Toast.LENGTH_LONG).show();
		finish();
	}

	/** The picked contacts are read from the view when sending */
	@Override
	public void onTokenAdded(Object token) {
	}

	@Override
	public void onTokenRemoved(Object token) {
	}
}
