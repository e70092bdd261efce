/*
 * Screen that lists blocked users with check boxes and lets the user unblock the selected ones or
 * cancel. On first creation it shows a loading dialog and requests the list from the server; the
 * callback fills blockedUserNames and blockedUserIds and calls refreshList, which rebuilds the
 * adapter and enables or disables the unblock button. Check states and both lists are saved across
 * recreation so the request is not repeated.
 */
package com.miveren.chat;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.adapters.UnblockUserListAdapter;
import com.solberix.custom.CustomChatActivity;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;

import java.util.ArrayList;

public class UnblockuserActivity extends CustomChatActivity {

	private Button cancelButton;
	private Button unblockButton;
	private ListView unblockListView;
	/**
	 * Check-box states handed to the adapter; restored from the saved bundle, otherwise starting
	 * empty.
	 */
	private ArrayList checkedBoxStates;
	private String checkBoxStateKey = "checkBoxState";
	private String userNamesKey = "userNames";
	private String userIdsKey = "userIds";
	/**
	 * Parallel lists filled by UnblockListCallbacks or restored from the bundle; refreshList
	 * expects them to be non-null.
	 */
	ArrayList blockedUserNames;
	ArrayList blockedUserIds;
	ProgressDialog loadingDialog;
	UnblockUserListAdapter unblockAdapter;
	TextView emptyMessageView;
	Lang lang = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		
		String titleMessage = getResources().getString(
				R.string.default_unblock_activity_title);
		
        
		
		JsonPhp jsonPhp = JsonPhp.getInstance();
		lang = jsonPhp.getLang();
		// Localized block strings override the default title when present.
		if (lang.getBlock() != null) {
			titleMessage = lang.getBlock().get3();
		}

		getSupportActionBar().setTitle(titleMessage);
		setContentView(R.layout.layout_unblock_activity);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		unblockButton = (Button) findViewById(R.id.unblockButton);
		// The unblock button starts dimmed and disabled until refreshList finds at least one
		// blocked user.
		unblockButton.setAlpha(0.5f);
		unblockButton.setEnabled(false);
		
		String unblockButtonText =(lang.getMobile().get80() == null)?getResources().getString(R.string.default_unblock_button_label):lang.getMobile().get80();
		String cancelButtonText =(lang.getMobile().get32() == null)?getResources().getString(R.string.default_cancel_button_label):lang.getMobile().get32();
		
		cancelButton.setText(cancelButtonText);
		unblockButton.setText(unblockButtonText);
		
		unblockListView = (ListView) findViewById(R.id.my_android_list);
		emptyMessageView = (TextView)findViewById(R.id.unblock_empty_message);
		checkedBoxStates = new ArrayList();
		/* saved instance conditions */
		if (savedInstanceState != null) {
			checkedBoxStates = savedInstanceState
					.getStringArrayList(checkBoxStateKey);
			blockedUserIds = savedInstanceState.getStringArrayList(userIdsKey);
			blockedUserNames = savedInstanceState
					.getStringArrayList(userNamesKey);

		}

		/* if both arrays are null, fetch the blocked users */
		if (blockedUserNames == null && blockedUserIds == null) {
			// A fetch is needed only when neither list was restored, which is always the case on
			// first launch; the loading dialog uses a localized text when one is available.
			if(lang != null && lang.getCore().get41() != null) {
				loadingDialog = ProgressDialog.show(this, "", lang.getCore().get41());
			} else {
				loadingDialog = ProgressDialog.show(this, "", "Loading...");
			}
			// Not cancelable, so the screen stays blocked until a callback or finish dismisses it.
			loadingDialog.setCancelable(false);
			com.solberix.helpers.VolleyHelper volleyHelper = new VolleyHelper(getApplicationContext(), URLFactory
						.getBlockedUserURL(), new UnblockListCallbacks(this));
			volleyHelper.sendAjax();
		} 
		/* otherwise show the restored lists */
		else {
			refreshList();
		}

		cancelButton.setOnClickListener(new DismissAndFinishListener(this));
		
		/** If the error text has not been provided, set the default error text */
		String errorText;
		if(lang.getMobile().get70() == null) {
			errorText = "Error while unblocking error";
		} else {
			errorText = lang.getMobile().get70();
		}
		unblockButton.setOnClickListener(new UnblockSubmitListener(this, errorText));
	}

	/* refresh the list if something gets changed */
	final void refreshList() {
		// A new adapter is built on each call from the current lists and check states, so the
		// lists must have been assigned before this is called.
		unblockAdapter = new UnblockUserListAdapter(
				getApplicationContext(), blockedUserNames, blockedUserIds,
				checkedBoxStates);
		unblockListView.setAdapter(unblockAdapter);
		unblockListView.setOnItemClickListener(new UnblockItemClickListener(this));
		// With no blocked users, an empty-state message is shown, localized when block strings
		// exist.
		if (blockedUserNames.size() == 0) {
			/* if the block strings are missing */
			if(lang.getBlock() == null) {
				emptyMessageView.setText(getResources().getString(R.string.default_unblock_no_data_error_message));
			} else {
				emptyMessageView.setText(lang.getBlock().get6());
			}
			emptyMessageView.setVisibility(View.VISIBLE);
			unblockButton.setAlpha(0.5f);
			emptyMessageView.setVisibility(View.VISIBLE);
			unblockButton.setEnabled(false);
		} else {
			unblockButton.setAlpha(1f);
			unblockButton.setEnabled(true);
		}
	}

	/* save the instance state */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before the adapter exists, so a recreation during loading fetches
		// again. The bundle is cleared first, leaving only the check states and the two lists.
		if (unblockAdapter != null) {
			ArrayList newCheckBoxState = unblockAdapter.getCheckedUsersList();
			outState.clear();
			outState.putStringArrayList(checkBoxStateKey, newCheckBoxState);
			if (newCheckBoxState != null)
				outState.putStringArrayList(userNamesKey, blockedUserNames);
			if (blockedUserIds != null)
				outState.putStringArrayList(userIdsKey, blockedUserIds);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* dismisses the progress dialog on finish */
	@Override
	public void finish() {
		// The loading dialog is dismissed here so that leaving the screen while loading does not
		// leave it open.
		super.finish();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

}
