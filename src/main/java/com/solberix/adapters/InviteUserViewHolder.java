package com.solberix.adapters;

import android.widget.CheckBox;
import android.widget.TextView;

class InviteUserViewHolder {
	CheckBox checkBox;
	TextView nameText;
}
