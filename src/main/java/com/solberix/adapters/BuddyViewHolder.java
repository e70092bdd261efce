package com.solberix.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.custom.RoundedImageView;

class BuddyViewHolder {
	RoundedImageView avatar;
	TextView nameText;
	TextView statusMessageText;
	TextView unreadCountText;
	ImageView statusIcon;
}
