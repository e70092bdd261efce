/*
 * Sends a conversation report in two steps. The first AJAX reply arrives as the response. That
 * text is then sent to the report URL as "rand", together with the conversation id and the issue.
 * No internet or a failed first request drops the report without notice.
 */
package com.solberix.cc.plugins;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

final class ReportConversationCallback implements VolleyAjaxCallbacks {

    final Long id;
    final String issue;

    ReportConversationCallback(Long id, String issue) {
        this.id = id;
        this.issue = issue;
    }

    @Override
    public void successCallback(String response) {
        VolleyHelper volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getReportConversationURL());
        volleyHelper.addNameValuePair("id", id);
        volleyHelper.addNameValuePair("issue", issue);
        volleyHelper.addNameValuePair("rand", response);
        // No callback is attached, so the outcome of the report request is never looked at here.
        volleyHelper.sendAjax();
    }

    @Override
    public void noInternetCallback() {
    }

    @Override
    public void failCallback(String response) {
    }
}
