/*
 * Handles the reply to one unblock request sent by UnblockSubmitListener. A JSON reply whose
 * result is the string "0" shows the listener's message. Other results, unparsable replies,
 * failures and missing connections show nothing.
 */
package com.miveren.chat;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

class UnblockResponseCallback implements VolleyAjaxCallbacks {

	final UnblockSubmitListener parent;
	
	UnblockResponseCallback(UnblockSubmitListener parent) {
		this.parent = parent;
	}

	@Override
	public void successCallback(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getString("result").equals("0")) {
				Toast.makeText(parent.activity.getApplicationContext(), parent.message, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void noInternetCallback() {
		/*do nothing*/
		
	}

	@Override
	public void failCallback(String response) {
		/*do nothing*/
		
	}
};
