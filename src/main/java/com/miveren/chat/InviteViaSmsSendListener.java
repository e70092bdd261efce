/*
 * Sends SMS invites with the typed message to the contacts picked in the activity's contacts view,
 * or shows a toast when the trimmed message is blank.
 */
package com.miveren.chat;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class InviteViaSmsSendListener implements View.OnClickListener {

    final InviteViaSmsActivity activity;
    private final EditText messageField;

    InviteViaSmsSendListener(InviteViaSmsActivity activity, EditText editText) {
        this.activity = activity;
        this.messageField = editText;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        String message = this.messageField.getText().toString().trim();
        if (!TextUtils.isEmpty(message)) {
            // The picks are copied into the activity just before sendInvites runs; contactsView
            // must already have been set by the contacts callback.
            this.activity.selectedContacts = this.activity.contactsView.getObjects();
            this.activity.sendInvites(message);
            return;
        }
        Toast.makeText(this.activity, this.activity.mobileLang == null ? "Cannot send empty message." : this.activity.mobileLang.get71(), 1).show();
    }
}
