package com.solberix.adapters;

import android.widget.TextView;

class InviteViewHolder {
	TextView nameText;
	TextView phoneText;
}
