/*
 * Binds chatroom rows: the HTML room name, an unread badge tinted with the theme colour, a
 * private-room icon and an online user count. Like the other list adapters, it caches the row's
 * views in a holder kept as the view tag, so recycled rows skip the view lookups.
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

import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.Chatroom;

import java.util.List;

public class ChatroomListAdapter extends ArrayAdapter {

	public ChatroomListAdapter(Context context, List objects) {
		super(context, R.layout.pixel_item_list_row_chatroom, objects);
	}

	@SuppressWarnings({ "deprecation", "resource" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatroomViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pixel_item_list_row_chatroom, parent, false);
			viewHolder = new ChatroomViewHolder();

			viewHolder.nameText = (TextView) convertView.findViewById(R.id.list_row_chatroom_name);
			viewHolder.unreadCountText = (TextView) convertView.findViewById(R.id.list_row_chatroom_unread_count);
			viewHolder.userCountText = (TextView) convertView.findViewById(R.id.list_row_chatroom_user_count);
			viewHolder.privateIcon = (ImageView) convertView.findViewById(R.id.list_row_chatroom_private);
			viewHolder.onlineLabel = (TextView) convertView.findViewById(R.id.list_row_chatroom_online);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChatroomViewHolder) convertView.getTag();
		}

		Chatroom chatroom = (Chatroom) getItem(position);
		
		int unreadCount = chatroom.unreadCount;
			
		// INVISIBLE hides a zero badge but keeps its space in the layout. A non-zero badge has its
		// GradientDrawable background tinted with the tab title colour.
		if (unreadCount == 0) {
			viewHolder.unreadCountText.setVisibility(View.INVISIBLE);
		}
		else {
			((GradientDrawable) viewHolder.unreadCountText.getBackground()).setColor(Color.parseColor(JsonPhp.getInstance().getCss().getTabTitleBackground()));
			viewHolder.unreadCountText.setVisibility(View.VISIBLE);
			viewHolder.unreadCountText.setText(String.valueOf(unreadCount));
		}
		
		// Only type 1 shows the private icon; any other type hides it.
		if (chatroom.type == 1) {
		    viewHolder.privateIcon.setVisibility(View.VISIBLE);
		}
		else {
            viewHolder.privateIcon.setVisibility(View.GONE);
		}
		
		viewHolder.nameText.setText(Html.fromHtml(chatroom.name));
		// The count sits beside a label made from a language entry plus ": ", e.g. an entry
		// "Online" gives "Online: ".
		viewHolder.userCountText.setText(String.valueOf(chatroom.onlineCount));
		viewHolder.onlineLabel.setText(JsonPhp.getInstance().getLang().getMobile().get35() + ": ");

		return convertView;
	}
}
