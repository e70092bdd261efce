/*
 * Lists the stored buddies filtered by the search text and opens SingleChatActivity with the
 * tapped buddy's id and name. The list is rebuilt from storage on resume, on each buddy-list
 * broadcast while resumed, and on every change to the search text. The search view is also driven
 * by SearchFocusListener and startSearch.
 */
package com.solberix.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.miveren.chat.R;
import com.miveren.chat.SingleChatActivity;
import com.solberix.adapters.BuddyListAdapter;
import com.solberix.models.Buddy;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The buddies tab: the stored buddy list, filtered by the search field; a tap opens the chat.
 */
public class OneOnOneFragment extends Fragment {

	boolean isSearching;
	SearchView searchView;
	private BuddyListAdapter adapter;
	private TextView emptyText;
	private BuddyListRefreshReceiver refreshReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_one_on_one, container, false);
		emptyText = (TextView) view.findViewById(R.id.textViewNoUsersMessage);
		adapter = new BuddyListAdapter(getActivity(), new ArrayList());
		ListView list = (ListView) view.findViewById(R.id.List_of_users);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Buddy buddy = (Buddy) adapter.getItem(position);
				Intent intent = new Intent(getActivity(), SingleChatActivity.class);
				intent.putExtra("BUDDY_ID", buddy.buddyId);
				intent.putExtra("BUDDY_NAME", buddy.name);
				startActivity(intent);
			}
		});
		searchView = (SearchView) view.findViewById(R.id.searchViewBuddies);
		// The focus listener gets the fragment, so it can reach the search view and the list.
		searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting adds nothing, since filtering already happened as the text changed.
				// Returning true marks the event handled.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				isSearching = !query.isEmpty();
				// Runs on every keystroke, so the list always matches the current text.
				refreshBuddyList();
				return true;
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause unregisters this same instance.
		refreshReceiver = new BuddyListRefreshReceiver(this);
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("ONE_ON_ONE_HEARTBEAT_UPDATAION"));
		refreshBuddyList();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	/** Opens the search field (the main screen's search menu item) */
	public void startSearch() {
		// Expanding the field first lets the focus request land on the text box.
		searchView.setIconified(false);
		searchView.requestFocus();
	}

	/** Reloads the stored buddies whose name holds the search text */
	void refreshBuddyList() {
		// Both sides are lower-cased with the default locale, so matching ignores case. An empty
		// query keeps every buddy.
		String query = searchView.getQuery().toString().toLowerCase(Locale.getDefault());
		adapter.clear();
		for (Buddy buddy : Buddy.getAllBuddies()) {
			// Substring match: the query "ell" keeps a buddy named "Shell" as well as one named
			// "Ellis".
			if (buddy.name.toLowerCase(Locale.getDefault()).contains(query)) {
				adapter.add(buddy);
			}
		}
		// The placeholder also shows while a search has no hits, not only when no buddies are
		// stored.
		emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
