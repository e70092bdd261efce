package com.solberix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The blocked users, each with a check box tagged with the user's id; the checked ones are kept
 * by their ids.
 */
public class UnblockUserListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList names;
	private final ArrayList ids;
	private final ArrayList<String> checkedIds;

	/**
	 * @param checkedStates the ids checked before (a restored screen), or null
	 */
	public UnblockUserListAdapter(Context context, ArrayList names, ArrayList ids, ArrayList checkedStates) {
		this.context = context;
		this.names = names;
		this.ids = ids;
		this.checkedIds = checkedStates == null ? new ArrayList<String>() : checkedStates;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.pixel_item_list_row_unblock_user, parent, false);
		}
		String id = ids.get(position).toString();
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.unblockuser_checkbox);
		checkBox.setTag(id);
		checkBox.setChecked(checkedIds.contains(id));
		((TextView) convertView.findViewById(R.id.unblockuser_name)).setText(names.get(position).toString());
		return convertView;
	}

	public void toggleUnblock(String id) {
		if (!checkedIds.remove(id)) {
			checkedIds.add(id);
		}
	}

	public ArrayList<String> getCheckedUsersList() {
		return checkedIds;
	}
}
