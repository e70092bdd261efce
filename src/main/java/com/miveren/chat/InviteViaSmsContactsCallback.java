/*
 * Receives the result of a contacts lookup and sets up the SMS invite screen's contact picker from
 * it. A non-empty list gets an InviteViaSmsAdapter, which is stored on the activity together with
 * the searchView and wired to that view. An empty list shows a toast instead. The progress bar is
 * hidden after success, after an empty result and after a failure.
 */
package com.miveren.chat;

import android.widget.ProgressBar;
import android.widget.Toast;

import com.solberix.adapters.InviteViaSmsAdapter;
import com.solberix.custom.ContactsCompletionView;
import com.solberix.interfaces.ContactsCallback;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

class InviteViaSmsContactsCallback implements ContactsCallback {

    final InviteViaSmsActivity activity;
    private final ProgressBar progressBar;

    InviteViaSmsContactsCallback(InviteViaSmsActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override // com.solberix.interfaces.ContactsCallback
    public void successCallback(ArrayList arrayList) {
        if (arrayList.size() > 0) {
            this.activity.adapter = new InviteViaSmsAdapter(this.activity, arrayList);
            this.activity.contactsView = (ContactsCompletionView) this.activity.findViewById(R.id.searchView);
            // Each contact can be picked only once, token events go to the activity itself, and
            // tapping a picked token deletes it.
            this.activity.contactsView.allowDuplicates(false);
            this.activity.contactsView.setAdapter(this.activity.adapter);
            this.activity.contactsView.setTokenListener(this.activity);
            this.activity.contactsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
            // Fixed English text is used when no language data is loaded.
            this.activity.contactsView.setHint(this.activity.inviteLang == null ? "Type a name" : this.activity.inviteLang.getContactsHint());
        } else {
            Toast.makeText(this.activity, this.activity.mobileLang == null ? "No contacts found." : this.activity.mobileLang.get73(), 1).show();
        }
        this.progressBar.setVisibility(8);
    }

    @Override // com.solberix.interfaces.ContactsCallback
    public void failCallback(String error) {
        this.progressBar.setVisibility(8);
    }
}
