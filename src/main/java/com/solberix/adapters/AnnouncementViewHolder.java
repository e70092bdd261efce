package com.solberix.adapters;

import android.widget.TextView;

class AnnouncementViewHolder {
	TextView messageText;
	TextView timestampText;
	TextView readMoreLabel;
}
