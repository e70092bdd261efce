/*
 * Click handler that finishes the given InviteUserActivity, closing the invite screen without
 * sending any invitations.
 */
package com.miveren.chat;

import android.view.View;

class InviteUserCloseListener implements View.OnClickListener {

    final InviteUserActivity activity;

    InviteUserCloseListener(InviteUserActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.finish();
    }
}
