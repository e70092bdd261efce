package com.solberix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.emoji.custom.EmojiUtils;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.CommonUtils;

import java.util.List;

/**
 * The messages of a one-on-one chat: the user's own on the right, the buddy's on the left; text
 * with its smileys, pictures and videos.
 */
public class OneOnOneMessageAdapter extends ArrayAdapter {

	private final Html.ImageGetter smileys;

	public OneOnOneMessageAdapter(final Context context, List objects) {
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

	/** A picture message: "7" not downloaded yet, "8" and "9" downloaded */
	public static boolean isImage(OneOnOneMessage message) {
		return "7".equals(message.type) || "8".equals(message.type) || "9".equals(message.type);
	}

	public static boolean isVideo(OneOnOneMessage message) {
		return "6".equals(message.type);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_message_one_on_one, parent, false);
			viewHolder = new MessageViewHolder();
			viewHolder.row = (LinearLayout) convertView.findViewById(R.id.chatMessageRow);
			viewHolder.bubble = (LinearLayout) convertView.findViewById(R.id.chatMessageBubble);
			viewHolder.messageText = (TextView) convertView.findViewById(R.id.textViewChatMessage);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.imageViewChatImage);
			viewHolder.timestampText = (TextView) convertView.findViewById(R.id.textViewChatTimestamp);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MessageViewHolder) convertView.getTag();
		}

		OneOnOneMessage message = (OneOnOneMessage) getItem(position);
		viewHolder.row.setGravity(message.self == 1 ? Gravity.END : Gravity.START);
		viewHolder.bubble.setBackgroundResource(message.self == 1 ? R.color.message_self : R.color.message_other);
		viewHolder.timestampText.setText(CommonUtils.convertTimestampToDate(message.sentTimestamp));
		if (isImage(message)) {
			viewHolder.messageText.setVisibility(View.GONE);
			viewHolder.image.setVisibility(View.VISIBLE);
			LocalStorageFactory.getPicassoInstance().load(message.imageUrl).placeholder(R.drawable.image_placeholder).into(viewHolder.image);
		} else {
			viewHolder.image.setVisibility(View.GONE);
			viewHolder.messageText.setVisibility(View.VISIBLE);
			viewHolder.messageText.setText(isVideo(message) ? getContext().getString(R.string.video_message)
					: Html.fromHtml(EmojiUtils.convertTag(message.message), smileys, null));
		}
		return convertView;
	}
}
