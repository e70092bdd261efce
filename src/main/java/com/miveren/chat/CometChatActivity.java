package com.miveren.chat;

import android.os.Bundle;
import android.view.View;

import com.solberix.utils.SuperActivity;

/**
 * The main screen: buddies, chatrooms, announcements and settings tabs
 */
public class CometChatActivity extends SuperActivity {

	private View[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cometchat);
		tabs = new View[] { findViewById(R.id.tabBuddies), findViewById(R.id.tabChatrooms),
				findViewById(R.id.tabAnnouncements), findViewById(R.id.tabSettings) };
		for (int i = 0; i < tabs.length; i++) {
			final int tab = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showTab(tab);
				}
			});
		}
		showTab(0);
	}

	void showTab(int tab) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setBackgroundResource(i == tab ? R.color.tab_selected : android.R.color.transparent);
		}
	}
}
