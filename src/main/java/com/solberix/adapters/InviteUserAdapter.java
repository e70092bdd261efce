package com.solberix.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solberix.models.Buddy;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddies that can be invited to a chatroom, each with a check box; the checked ones are kept
 * by their ids, as Strings.
 */
public class InviteUserAdapter extends ArrayAdapter {

	private ArrayList<String> invitedIds = new ArrayList<String>();

	public InviteUserAdapter(Context context, List objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		InviteUserViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pixel_item_list_row_invite_user, parent, false);
			viewHolder = new InviteUserViewHolder();

			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxInviteUser);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.textViewUserToInvite);
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleInvite((String) view.getTag());
				}
			});

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (InviteUserViewHolder) convertView.getTag();
		}

		Buddy buddy = (Buddy) getItem(position);
		String id = String.valueOf(buddy.buddyId);

		viewHolder.checkBox.setTag(id);
		viewHolder.checkBox.setChecked(invitedIds.contains(id));
		viewHolder.nameText.setText(Html.fromHtml(buddy.name));

		return convertView;
	}

	private void toggleInvite(String id) {

		if (invitedIds.contains(id)) {

			invitedIds.remove(id);
		} else {

			invitedIds.add(id);
		}
	}

	public int getInvitedUsersCount() {

		return invitedIds.size();
	}

	public ArrayList<String> getInviteUsersList() {
		return invitedIds;
	}

	public void clearInviteList() {
		invitedIds.clear();
	}
}
