/*
 * Shows the stored announcements in a list. The list is filled when the view is created and again
 * whenever refreshAnnouncements is called, and a placeholder text appears when there are none.
 */
package com.solberix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miveren.chat.R;
import com.solberix.adapters.AnnouncementListAdapter;
import com.solberix.models.Announcement;

import java.util.ArrayList;

/**
 * The announcements tab: the site's announcements, newest first.
 */
public class AnnouncementFragment extends Fragment {

	private AnnouncementListAdapter adapter;
	private TextView emptyText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_announcement, container, false);
		emptyText = (TextView) view.findViewById(R.id.textViewNoAnnouncement);
		adapter = new AnnouncementListAdapter(getActivity(), new ArrayList());
		((ListView) view.findViewById(R.id.listViewAnnouncement)).setAdapter(adapter);
		refreshAnnouncements();
		return view;
	}

	/** Reloads the stored announcements */
	public void refreshAnnouncements() {
		// Needs onCreateView to have run, since adapter and emptyText are set there. Clearing
		// first keeps repeated refreshes from duplicating rows.
		adapter.clear();
		adapter.addAll(Announcement.getAllAnnouncements());
		emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
