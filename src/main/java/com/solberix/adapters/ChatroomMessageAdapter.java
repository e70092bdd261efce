package com.solberix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.emoji.custom.EmojiUtils;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.CommonUtils;

import java.util.List;

/**
 * The messages of a chatroom: the user's own on the right, the others' on the left under the
 * sender's name; text with its smileys.
 */
public class ChatroomMessageAdapter extends ArrayAdapter {

	private final Html.ImageGetter smileys;

	public ChatroomMessageAdapter(final Context context, List objects) {
		super(context, 0, objects);
		// convertTag names each smiley by its drawable, e.g. <img src="e1"/>
		smileys = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable drawable = context.getResources().getDrawable(id);
				drawable.setBounds(0, 0, 20, 20);
				return drawable;
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatroomMessageViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_message_chatroom, parent, false);
			viewHolder = new ChatroomMessageViewHolder();
			viewHolder.row = (LinearLayout) convertView;
			viewHolder.bubble = (LinearLayout) convertView.findViewById(R.id.chatroomMessageBubble);
			viewHolder.senderText = (TextView) convertView.findViewById(R.id.textViewChatroomSenderName);
			viewHolder.messageText = (TextView) convertView.findViewById(R.id.textViewChatroomMessage);
			viewHolder.timestampText = (TextView) convertView.findViewById(R.id.textViewChatroomMessageTimestamp);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChatroomMessageViewHolder) convertView.getTag();
		}

		ChatroomMessage message = (ChatroomMessage) getItem(position);
		boolean self = message.self == 1;
		viewHolder.row.setGravity(self ? Gravity.END : Gravity.START);
		viewHolder.bubble.setBackgroundResource(self ? R.color.chatroom_message_self : R.color.chatroom_message_other);
		viewHolder.senderText.setVisibility(self ? View.GONE : View.VISIBLE);
		viewHolder.senderText.setText(message.from);
		viewHolder.messageText.setText(Html.fromHtml(EmojiUtils.convertTag(message.message), smileys, null));
		viewHolder.timestampText.setText(CommonUtils.convertTimestampToDate(message.sentTimestamp));
		return convertView;
	}
}
