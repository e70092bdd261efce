/*
 * Screen where the user enters a verification code, with buttons to verify it or to resend it. The
 * labels, hint and title come from localized verify strings when present; otherwise the layout
 * defaults stay. Click handling lives in two listeners, which each receive this activity.
 */
package com.miveren.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Verify;
import com.solberix.utils.SuperActivity;

public class VerficiationActivity extends SuperActivity {
    private Button resendButton;
    private Button verifyButton;
    EditText codeInput;
    ProgressDialog progressDialog;
    Activity activity;
    Verify verifyStrings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_verfication_screen);
        activity = this;
        verifyButton = (Button)findViewById(R.id.verifyButton);
        codeInput = (EditText)findViewById(R.id.authenticationCode);
        resendButton = (Button)findViewById(R.id.resendButton);
        // Both the new-mobile section and its verify strings can be absent, so each is checked
        // before use.
        if(JsonPhp.getInstance().getNewMobile() != null) {
            verifyStrings = JsonPhp.getInstance().getNewMobile().getVerify();
        }
        if(verifyStrings != null) {
            verifyButton.setText(verifyStrings.getVerifyButton());
            resendButton.setText(verifyStrings.getResendButton());
            codeInput.setHint(verifyStrings.getFieldHint());
            getSupportActionBar().setTitle(verifyStrings.getActionbar());
        }
        resendButton.setOnClickListener(new ResendCodeClickListener(this));
        verifyButton.setOnClickListener(new VerifyCodeClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // When this is the task's root, as after a start with FLAG_ACTIVITY_CLEAR_TASK, there
            // is no parent to return to, so the parent stack is rebuilt; otherwise navigation goes
            // up to the existing parent.
            if (isTaskRoot()) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Dismisses any progress dialog still shown so it does not outlive the screen.
        if(progressDialog != null) {
        	progressDialog.dismiss();
        }
    }

}
