// Stand-in for play-services-analytics (com.google.android.gms.analytics.Tracker), not served here; it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Logs each hit, with the current screen name, instead of sending it. */
public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) {
            params.put("&cd", screenName);
        }
        Log.d("Tracker", params.toString());
    }
}
