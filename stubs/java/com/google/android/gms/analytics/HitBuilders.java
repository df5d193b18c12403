/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics for Android,
 * play-services-analytics), which no Maven Central artifact serves. A plain stand-in: builds the
 * hit parameters that Tracker.send drops.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** A screen view hit. */
    public static class ScreenViewBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public ScreenViewBuilder() {
            mHit.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    /** An event hit. */
    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
