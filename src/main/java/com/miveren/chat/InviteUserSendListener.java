/*
 * Sends a chatroom invitation for each user picked in the activity's invite adapter, then clears
 * the picks and closes the screen. Each user gets a separate VolleyHelper request to the chatroom
 * invite URL. The request carries the room id, the current chatroom password from SessionData, the
 * encoded room name and that one user under invite[]. When nothing is picked, a localized toast is
 * shown instead.
 */
package com.miveren.chat;

import android.view.View;
import android.widget.Toast;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import java.util.Iterator;

class InviteUserSendListener implements View.OnClickListener {

    final InviteUserActivity activity;

    InviteUserSendListener(InviteUserActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        try {
            // A null adapter means the click does nothing at all, not even the toast.
            if (this.activity.inviteUserAdapter != null) {
                if (this.activity.inviteUserAdapter.getInvitedUsersCount() > 0) {
                    InviteUserActivity inviteUserActivity = this.activity;
                    // The room name is replaced in the activity field by its Base64 form, so every
                    // request in the loop carries that encoded value.
                    inviteUserActivity.chatroomName = new String(CommonUtils.encodeBase64(inviteUserActivity.chatroomName), "UTF-8");
                    Iterator it = this.activity.inviteUserAdapter.getInviteUsersList().iterator();
                    while (it.hasNext()) {
                        VolleyHelper volleyHelper = new VolleyHelper(this.activity.getApplicationContext(), URLFactory.getChatroomInviteURL());
                        volleyHelper.addNameValuePair("roomid", Long.valueOf(this.activity.chatroomId));
                        volleyHelper.addNameValuePair("inviteid", SessionData.getInstance().getCurrentChatroomPassword());
                        volleyHelper.addNameValuePair("roomname", this.activity.chatroomName);
                        volleyHelper.addNameValuePair("invite[]", (String) it.next());
                        volleyHelper.sendCallBack(false);
                        volleyHelper.sendAjax();
                    }
                    this.activity.inviteUserAdapter.clearInviteList();
                    this.activity.finish();
                    return;
                }
                Toast.makeText(this.activity.getApplicationContext(), JsonPhp.getInstance().getLang().getChatrooms().get21(), 0).show();
            }
        } catch (Exception e) {
            // Any failure, such as an unsupported encoding or a request error, is only logged, and
            // the screen stays open.
            Logger.error("InviteuserActivity.java: inviteButtononClick exception =" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
