package com.miveren.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.solberix.adapters.InviteUserAdapter;
import com.solberix.models.Buddy;
import com.solberix.utils.SuperActivity;

/**
 * Invites buddies to a chatroom (extras CHATROOM_ID, CHATROOM_NAME): check them, then invite.
 */
public class InviteUserActivity extends SuperActivity {

	InviteUserAdapter inviteUserAdapter;
	String chatroomName;
	long chatroomId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_users);
		setTitle(R.string.title_activity_invite_users);
		chatroomId = getIntent().getLongExtra("CHATROOM_ID", 0);
		chatroomName = getIntent().getStringExtra("CHATROOM_NAME");
		inviteUserAdapter = new InviteUserAdapter(this, Buddy.getAllBuddies());
		((ListView) findViewById(R.id.listViewInviteUsers)).setAdapter(inviteUserAdapter);
		findViewById(R.id.textviewNoUsersToInvite).setVisibility(inviteUserAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		findViewById(R.id.buttonInviteUser).setOnClickListener(new InviteUserSendListener(this));
		findViewById(R.id.buttonCancelInvite).setOnClickListener(new InviteUserCloseListener(this));
	}
}
