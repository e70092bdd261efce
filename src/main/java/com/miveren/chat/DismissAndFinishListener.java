/*
 * Click handler that closes UnblockuserActivity. It first dismisses the loading dialog, when one
 * exists, so the dialog is not left attached to a finished activity.
 */
package com.miveren.chat;

import android.view.View;
import android.view.View.OnClickListener;

class DismissAndFinishListener implements OnClickListener {

	final UnblockuserActivity activity;
	
	DismissAndFinishListener(UnblockuserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.loadingDialog != null) {
			activity.loadingDialog.dismiss();
		}
		activity.finish();
	}
}
