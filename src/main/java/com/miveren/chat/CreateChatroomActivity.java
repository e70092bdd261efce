package com.miveren.chat;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberix.cc.plugins.ChatroomManager;
import com.solberix.jsonphp.Chatrooms;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.SuperActivity;

/**
 * Makes a chatroom, open or with a password, and opens it.
 */
public class CreateChatroomActivity extends SuperActivity {

	String chatroomName, chatroomPassword, chatroomType;
	EditText nameField, passwordField;
	Spinner typeSpinner;
	TextView passwordLabel;
	Chatrooms chatroomLang;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_chatroom);
		setTitle(R.string.title_activity_create_chatroom);
		chatroomLang = JsonPhp.getInstance().getLang().getChatrooms();
		nameField = (EditText) findViewById(R.id.editTextChatroomName);
		passwordField = (EditText) findViewById(R.id.editTextChatroomPassword);
		passwordLabel = (TextView) findViewById(R.id.textViewChatroomPassword);
		typeSpinner = (Spinner) findViewById(R.id.spinnerChatroomType);
		typeSpinner.setOnItemSelectedListener(new ChatroomTypeSelectListener(this));
		findViewById(R.id.buttonCancel).setOnClickListener(new FinishClickListener(this));
		findViewById(R.id.buttonCreateChatroom).setOnClickListener(new ChatroomCreateClickListener(this));
	}

	/** Sends the checked values; ChatroomCreateCallback opens the new room */
	void validateandCreateChatroom(String name, String password, String type) {
		progressDialog = ProgressDialog.show(this, null, JsonPhp.getInstance().getLang().getCore().get41());
		ChatroomManager.createChatroom(name, password, type, this, new ChatroomCreateCallback(this, name));
	}
}
