/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android,
 * play-services-analytics), which no Maven Central artifact serves. A plain stand-in: hits are
 * dropped, nothing is ever sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    Tracker() {
    }

    /** The screen name later hits are tagged with. */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Would send a hit; here it is dropped. */
    public void send(Map<String, String> hit) {
    }
}
