/*
 * Row click handler for the unblock list. It flips the row's check box and tells the adapter to
 * toggle the user whose id is stored as the check box tag.
 */
package com.miveren.chat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;

class UnblockItemClickListener implements OnItemClickListener {

	final UnblockuserActivity activity;
	
	UnblockItemClickListener(final UnblockuserActivity activity) {
		this.activity = activity;
	}

	/**
	 * Toggles the check box of the selected user
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.unblockuser_checkbox);
		cb.setChecked(!cb.isChecked());
		activity.unblockAdapter.toggleUnblock(cb.getTag().toString());
	}	

};
