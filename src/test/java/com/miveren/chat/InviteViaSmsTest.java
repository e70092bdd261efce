/*
 * Tests the screen that sends an invitation text to contacts picked from the phone. PhoneContacts
 * serves the contact rows, and Robolectric's SMS shadow records what would be sent. start waits
 * until contact loading ends, which it detects from the progress bar hiding. pick types part of a
 * name, waits for exactly one suggestion and selects it, appending the name to the field. Failures
 * for no contacts, no selection and an empty message are checked through the latest toast.
 */
package com.miveren.chat;

import static com.miveren.chat.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.EditText;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InviteViaSmsTest {

	private static InviteViaSmsActivity start() throws Exception {
		InviteViaSmsActivity activity = Robolectric.buildActivity(InviteViaSmsActivity.class).setup().get();
		// The progress bar shows while contacts load; once it is not visible, the adapter has its
		// data.
		waitFor(() -> activity.findViewById(R.id.progressBarContacts).getVisibility() != android.view.View.VISIBLE);
		return activity;
	}

	/**
	 * Types the start of a name and picks the one contact the list offers (Robolectric's window
	 * stays hidden, so the view does not open its list by itself)
	 */
	private static void pick(InviteViaSmsActivity activity, String typed) throws Exception {
		activity.contactsView.append(typed);
		// Exactly one match is required so that item 0 of the popup is the intended contact.
		waitFor(() -> activity.adapter.getCount() == 1);
		activity.contactsView.showDropDown();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
	}

	@Test
	public void twoPickedContactsGetTheMessageBySms() throws Exception {
		PhoneContacts.install("Ann Lee", "5550101", "Bob Stone", "5550102", "Carla Diaz", "5550103");
		InviteViaSmsActivity activity = start();
		pick(activity, "car");
		pick(activity, "ann");
		// Picked names are joined with a comma and space after each, in the order picked.
		assertEquals("Carla Diaz, Ann Lee, ", activity.contactsView.getText().toString());

		// The first sentence has 25 characters and each of the eight repeats 25, so 225 in all,
		// over the 160 of a single SMS, which yields the two parts checked below.
		String longer = "Join me on Miveren Chat! " + "We talk there every day. ".repeat(8);
		((EditText) activity.findViewById(R.id.editTextInviteSMS)).setText(longer);
		// The phone's SMS service, which Robolectric lacks; dividing the message asks it for the SIM
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
		activity.findViewById(R.id.buttonSendInvite).performClick();
		assertEquals(2, activity.selectedContacts.size());
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Only the last multipart send is recorded, and it went to the second contact picked, so
		// contacts are sent to in pick order.
		assertEquals("5550101", sms.getDestinationAddress());
		// The joined parts equal the text without its trailing space, so the message is trimmed
		// before sending.
		assertEquals(longer.trim(), String.join("", sms.getParts()));
		assertEquals(2, sms.getParts().size());
		assertEquals("Invitations sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noContactsAnEmptySelectionAndAnEmptyMessageShowTheirMessages() throws Exception {
		// With no rows at all, loading ends in the no-contacts toast.
		PhoneContacts.install();
		InviteViaSmsActivity activity = start();
		assertEquals("No contacts found.", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.buttonSendInvite).performClick();
		assertEquals("Please pick at least one contact.", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.editTextInviteSMS)).setText(" ");
		activity.findViewById(R.id.buttonSendInvite).performClick();
		assertEquals("Cannot send empty message.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertFalse(activity.isFinishing());
	}
}
