package com.solberix.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ChatroomViewHolder {
	TextView nameText;
	TextView unreadCountText;
	TextView userCountText;
	TextView onlineLabel;
	ImageView privateIcon;
}
