package com.solberix.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class MessageViewHolder {
	LinearLayout row;
	LinearLayout bubble;
	TextView messageText;
	ImageView image;
	TextView timestampText;
}
