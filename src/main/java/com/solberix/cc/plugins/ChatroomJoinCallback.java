/*
 * Handles the server reply to a chatroom join request. It reads the status field "s". The three
 * error statuses BANNED, INVALID_PASSWORD and INVALID_CHATROOM each show a localized toast and
 * change no state. Any other status counts as a join: it leaves a different current room, stores
 * the push channel, comet id, room id and password, opens the chatroom screen, and subscribes to
 * push notifications. Whatever the status, and even after a parse error, the wrapped callbacks get
 * successCallback. Only a network failure or a failed request reaches failCallback.
 */
package com.solberix.cc.plugins;

import android.app.Activity;
import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import org.json.JSONObject;

final class ChatroomJoinCallback implements VolleyAjaxCallbacks {
    final SessionData sessionData;
    final long chatroomId;
    final String password, chatroomName;
    final Activity activity;
    final CometchatCallbacks callbacks;

    /**
     * The password is saved to preferences as given. It is never checked here, so null or empty
     * values are stored as they are.
     */
    ChatroomJoinCallback(SessionData sessionData, long chatroomId, final String password, final String chatroomName, final Activity activity, CometchatCallbacks callbacks) {
        this.sessionData = sessionData;
        this.chatroomId = chatroomId;
        this.password = password;
        this.chatroomName = chatroomName;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            final String status = jObject.getString("s");
            if (status.equals("BANNED")) {
                Toast.makeText(PreferenceHelper.getContext(), JsonPhp.getInstance().getLang().getChatrooms().get37(), Toast.LENGTH_SHORT).show();
            } else if (status.equals("INVALID_PASSWORD")) {
                Toast.makeText(PreferenceHelper.getContext(), JsonPhp.getInstance().getLang().getChatrooms().get23(), Toast.LENGTH_SHORT).show();
            } else if (status.equals("INVALID_CHATROOM")) {
                Toast.makeText(PreferenceHelper.getContext(), JsonPhp.getInstance().getLang().getChatrooms().get55(), Toast.LENGTH_SHORT).show();
            } else {
                // A current chatroom of 0 means no room is active, so nothing is left. Rejoining
                // the same id also skips the leave, so the session is not torn down.
                long currentChatroom = sessionData.getCurrentChatroom();
                if (currentChatroom != 0 && currentChatroom != chatroomId) {
                    ChatroomManager.leaveChatroom(currentChatroom, "0");
                }
                // If "push_channel" or "cometid" is missing, getString throws and jumps to the
                // get56 toast. Any steps already done are kept, for example leaving the earlier
                // room.
                Logger.error("push channel = " + jObject.getString("push_channel"));
                sessionData.setChatroomParseChannel(jObject.getString("push_channel"));
                sessionData.setChatroomCometId(jObject.getString("cometid"));
                // The id and password are saved before the activity starts, so the new screen can
                // read them from preferences.
                PreferenceHelper.save("CURRENT_CHATROOM_ID", String.valueOf(chatroomId));
                PreferenceHelper.save("CURRENT_CHATROOM_PASSWORD", password);
                ChatroomManager.startChatroomActivity(chatroomId, chatroomName, activity);
                sessionData.setCurrentChatroomName(chatroomName);
                PushNotificationsManager.subscribe(true, "");
            }
        } catch (Exception e) {
            Toast.makeText(PreferenceHelper.getContext(), JsonPhp.getInstance().getLang().getChatrooms().get56(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Reached on every path inside successCallback, including the error statuses and the
        // caught exception. A caller cannot tell a refused join apart from a successful one by
        // this callback.
        callbacks.successCallback();
    }

    @Override
    public void noInternetCallback() {
        Logger.error("deault error at checkpassword");
        callbacks.failCallback();
    }

    @Override
    public void failCallback(String response) {
        Logger.error("404 error at checkpassword");
        callbacks.failCallback();
    }
}
