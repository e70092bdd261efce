/*
 * Binds buddy rows: the HTML name and status message, an avatar loaded through the shared Picasso
 * instance, an unread badge and a presence icon. Each inflated row finds its views once and keeps
 * them in a holder stored as the row's tag. Recycled rows reuse those references and are only
 * rebound to the buddy at the given position.
 */
package com.solberix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.custom.RoundedImageView;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.Buddy;

import java.util.List;

public class BuddyListAdapter extends ArrayAdapter {

	public BuddyListAdapter(Context context, List objects) {
		// The layout id passed to the superclass goes unused, since getView inflates rows itself.
		super(context, R.layout.pixel_item_list_row_buddylist, objects);
	}

	@SuppressWarnings({ "deprecation", "resource" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuddyViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pixel_item_list_row_buddylist, parent, false);
			viewHolder = new BuddyViewHolder();

			viewHolder.avatar = (RoundedImageView) convertView.findViewById(R.id.list_row_buddylist_avatar);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.list_row_buddylist_name);
			viewHolder.statusMessageText = (TextView) convertView.findViewById(R.id.list_row_buddylist_status_message);
			viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.list_row_buddylist_status);
			viewHolder.unreadCountText = (TextView) convertView.findViewById(R.id.list_row_buddylist_unread_count);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BuddyViewHolder) convertView.getTag();
		}

		Buddy buddy = (Buddy) getItem(position);
		viewHolder.nameText.setText(Html.fromHtml(buddy.name));
		viewHolder.statusMessageText.setText(Html.fromHtml(buddy.statusMessage));

		// The avatar is scaled to 55 by 55 and shows the default avatar drawable while it loads.
		LocalStorageFactory.getPicassoInstance().load(buddy.avatarURL).placeholder(R.drawable.default_avatar).resize(55, 55).into(viewHolder.avatar);

		long unreadCount = buddy.unreadCount;

		// A zero count hides the badge with GONE, removing its space. Any other count tints the
		// badge background, which the cast requires to be a GradientDrawable, with the tab title
		// colour from the CSS config and shows the number, e.g. 3 as "3".
		if (0L == unreadCount) {
			viewHolder.unreadCountText.setVisibility(View.GONE);
		} else {
			((GradientDrawable) viewHolder.unreadCountText.getBackground()).setColor(Color.parseColor(JsonPhp.getInstance().getCss().getTabTitleBackground()));
			viewHolder.unreadCountText.setVisibility(View.VISIBLE);
			viewHolder.unreadCountText.setText(String.valueOf(unreadCount));
		}

		// Maps the status string to an icon; "invisible" shares the offline icon.
		switch (buddy.status) {
		case "available": {
			viewHolder.statusIcon.setImageResource(R.drawable.status_available);
			break;
		}
		case "away": {
			viewHolder.statusIcon.setImageResource(R.drawable.status_away);
			break;
		}
		case "busy": {
			viewHolder.statusIcon.setImageResource(R.drawable.status_busy);
			break;
		}
		case "offline": {
			viewHolder.statusIcon.setImageResource(R.drawable.status_offline);
			break;
		}
		case "invisible": {
			viewHolder.statusIcon.setImageResource(R.drawable.status_offline);
			break;
		}
		}

		return convertView;
	}
}
