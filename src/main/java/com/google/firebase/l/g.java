package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The heartbeat storage that {@link d_2} reads: when each SDK's heartbeat and the global one were
 * last sent, kept in SharedPreferences so it lasts across launches. A heartbeat is due when none
 * was recorded for it within the day before.
 */
class g {
    private static final String PREFERENCES_NAME = "FirebaseHeartBeat";
    private static final String GLOBAL = "fire-global";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static g instance;

    private final SharedPreferences preferences;

    private g(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized g a(Context context) {
        if (instance == null) {
            instance = new g(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the heartbeat of the SDK with this tag is due at millis; records millis when it is. */
    synchronized boolean d(String tag, long millis) {
        return due(tag, millis);
    }

    /** Whether the global heartbeat is due at millis; records millis when it is. */
    synchronized boolean c(long millis) {
        return due(GLOBAL, millis);
    }

    private boolean due(String key, long millis) {
        if (preferences.contains(key) && millis - preferences.getLong(key, 0) < DAY_MILLIS) {
            return false;
        }
        preferences.edit().putLong(key, millis).commit();
        return true;
    }
}
