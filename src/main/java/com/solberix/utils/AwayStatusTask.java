/*
 * Marks the user as away by sending status=away through a VolleyHelper request, then saving away
 * under the STATUS preference.
 */
package com.solberix.utils;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;

final class AwayStatusTask implements Runnable {
    @Override
    public final void run() {
        VolleyHelper volleyHelper;
        volleyHelper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getSendOneToOneMessageURL());
        volleyHelper.addNameValuePair("status", "away");
        volleyHelper.sendAjax();
        // The local value is written as soon as sendAjax returns.
        PreferenceHelper.save("STATUS", "away");
    }
}
