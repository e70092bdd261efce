/*
 * Click handler that finishes the given InviteViaSmsActivity, closing the SMS invite screen
 * without sending anything.
 */
package com.miveren.chat;

import android.view.View;

class InviteViaSmsCloseListener implements View.OnClickListener {

    final InviteViaSmsActivity activity;

    InviteViaSmsCloseListener(InviteViaSmsActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.finish();
    }
}
