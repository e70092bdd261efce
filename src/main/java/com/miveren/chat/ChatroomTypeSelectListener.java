/*
 * Shows or hides the password label and field of CreateChatroomActivity as the chatroom type
 * spinner changes.
 */
package com.miveren.chat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import com.solberix.jsonphp.JsonPhp;

class ChatroomTypeSelectListener implements OnItemSelectedListener {

	final CreateChatroomActivity activity;
	
	ChatroomTypeSelectListener(final CreateChatroomActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Position 1 is the one type that takes a password, matching the check in
		// ChatroomCreateClickListener, and focus moves straight to the field. Any other position
		// hides both views.
		if(position==1){						
			activity.passwordLabel.setVisibility(View.VISIBLE);
			activity.passwordField.setVisibility(View.VISIBLE);
			activity.passwordLabel.setText(JsonPhp.getInstance().getLang().getChatrooms().get32());
			activity.passwordField.requestFocus();
		}else{				
			activity.passwordField.setVisibility(View.GONE);
			activity.passwordLabel.setVisibility(View.GONE);
		}								
	}


	@Override
	public void onNothingSelected(AdapterView parent) {
		/* Do nothing */
	}
};
