package com.miveren.chat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solberix.fragments.AnnouncementFragment;
import com.solberix.fragments.ChatroomsFragment;
import com.solberix.fragments.OneOnOneFragment;
import com.solberix.fragments.SettingsFragment;
import com.solberix.heartbeats.HeartbeatOneOnOne;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Announcement;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SuperActivity;

/**
 * The main screen: buddies, chatrooms, announcements and settings tabs
 */
public class CometChatActivity extends SuperActivity {

	private static final int ANNOUNCEMENTS = 2;

	private View[] tabs;
	/** The tabs' screens */
	private Fragment[] fragments;
	private int shownTab;
	private TextView badge;
	private AnnouncementBadgeReceiver badgeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cometchat);
		tabs = new View[] { findViewById(R.id.tabBuddies), findViewById(R.id.tabChatrooms),
				findViewById(R.id.tabAnnouncements), findViewById(R.id.tabSettings) };
		fragments = new Fragment[] { new OneOnOneFragment(), new ChatroomsFragment(), new AnnouncementFragment(), new SettingsFragment() };
		badge = (TextView) findViewById(R.id.tabTextViewBadgeCount);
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
		// The site's config may not be loaded yet (a first login): load it, then poll for messages
		PreferenceHelper.initializeJsonPhp(CommonUtils.getScreenType(this), new CometchatCallbacks() {
			@Override
			public void successCallback() {
				HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
			}

			@Override
			public void failCallback() {
				HeartbeatOneOnOne.getInstance().startHeartbeatOneOnOne();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		badgeReceiver = new AnnouncementBadgeReceiver(this);
		registerReceiver(badgeReceiver, new IntentFilter("ANNOUNCEMENT_HEARTBEAT_UPDATION"));
		refreshAnnouncementBadge();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(badgeReceiver);
		super.onPause();
	}

	void showTab(int tab) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setBackgroundResource(i == tab ? R.color.tab_selected : android.R.color.transparent);
		}
		shownTab = tab;
		FragmentManager manager = getFragmentManager();
		manager.beginTransaction().replace(R.id.tabContent, fragments[tab]).commit();
		manager.executePendingTransactions();
		if (tab == ANNOUNCEMENTS) {
			refreshAnnouncementBadge();
		}
	}

	/** Shows the count of announcements not seen yet; on the announcements tab they are all seen */
	void refreshAnnouncementBadge() {
		if (shownTab == ANNOUNCEMENTS) {
			((AnnouncementFragment) fragments[ANNOUNCEMENTS]).refreshAnnouncements();
			Announcement.markAllSeen();
		}
		int count = Announcement.getUnseenCount();
		badge.setText(String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cometchat_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.custom_action_search) {
			showTab(0);
			((OneOnOneFragment) fragments[0]).startSearch();
		} else if (id == R.id.custom_action_create_chatroom) {
			startActivity(new Intent(this, CreateChatroomActivity.class));
		} else if (id == R.id.custom_action_unblock_user) {
			startActivity(new Intent(this, UnblockuserActivity.class));
		} else if (id == R.id.custom_action_refresh_buddylist) {
			HeartbeatOneOnOne.getInstance().refreshBuddyList();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
