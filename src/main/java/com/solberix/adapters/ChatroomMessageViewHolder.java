package com.solberix.adapters;

import android.widget.LinearLayout;
import android.widget.TextView;

class ChatroomMessageViewHolder {
	LinearLayout row;
	LinearLayout bubble;
	TextView senderText;
	TextView messageText;
	TextView timestampText;
}
