package com.zalteria.app;

import android.util.Log;

/**
 * Analytics events. No analytics service is connected, so the events are logged.
 */
public class Analytics {

    /**
     * Every event goes to the log at info level under this tag. setUserId logs the id as given,
     * null included.
     */
    static final String TAG = "Analytics";

    public static void trackAdGo() {
        Log.i(TAG, "ad_go");
    }

    public static void setUserId(String id) {
        Log.i(TAG, "user_id " + id);
    }

    public static void trackUserWasAdded() {
        Log.i(TAG, "user_was_added");
    }

    public static void trackAddSearch() {
        Log.i(TAG, "add_search");
    }
}
