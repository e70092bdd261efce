/*
 * Lists phone contacts by name and number and keeps, apart from the rows, the set of contact ids
 * chosen for an SMS invite. Callers toggle ids on taps, then read the count or the list and clear
 * it when done.
 */
package com.solberix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solberix.pojos.ContactPojo;

import java.util.ArrayList;
import java.util.List;

public class InviteViaSmsAdapter extends ArrayAdapter {

	/**
	 * Each id appears at most once, because toggleInvite removes an id that is present instead of
	 * adding it again.
	 */
	private ArrayList<Integer> invitedIds = new ArrayList<Integer>();

	public InviteViaSmsAdapter(Context context, List objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		InviteViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pixel_item_list_row_invite_contact, parent, false);
			viewHolder = new InviteViewHolder();

			viewHolder.nameText = (TextView) convertView.findViewById(R.id.list_row_invite_contact_name);
			viewHolder.phoneText = (TextView) convertView.findViewById(R.id.list_row_invite_contact_phone);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (InviteViewHolder) convertView.getTag();
		}

		ContactPojo contact = (ContactPojo) getItem(position);

		viewHolder.nameText.setText(contact.name);
		viewHolder.phoneText.setText(contact.phone);

		return convertView;
	}

	public void toggleInvite(Integer id) {

		// The Integer parameter selects remove(Object), so the id is removed by value, not by
		// index: toggling 2 on [5, 2] leaves [5].
		if (invitedIds.contains(id)) {

			invitedIds.remove(id);
		} else {

			invitedIds.add(id);
		}
	}

	public int getInvitedUsersCount() {

		return invitedIds.size();
	}

	/**
	 * Returns the list itself, so later toggles or a clear change what the caller holds.
	 */
	public ArrayList<Integer> getInviteUsersList() {
		return invitedIds;
	}

	public void clearInviteList() {
		invitedIds.clear();
	}
}
