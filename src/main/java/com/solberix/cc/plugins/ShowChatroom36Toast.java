/*
 * A Runnable that shows the localized get36 chatroom string as a long toast. Toast needs a thread
 * with a Looper, so it is run on the main thread.
 */
package com.solberix.cc.plugins;

import android.content.Context;
import android.widget.Toast;

import com.solberix.jsonphp.JsonPhp;

final class ShowChatroom36Toast implements Runnable {
	final Context context;

	ShowChatroom36Toast(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		Toast.makeText(context, JsonPhp.getInstance().getLang().getChatrooms().get36(), Toast.LENGTH_LONG).show();
	}
}
