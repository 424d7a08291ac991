package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The heartbeat storage that {@link DefaultHeartBeatInfo} reads: when each SDK's heartbeat and the
 * global one were last sent, kept in SharedPreferences so it lasts across launches. A heartbeat is
 * due when none was recorded for it within the day before.
 */
class HeartBeatInfoStorage {
    private static final String PREFERENCES_NAME = "FirebaseHeartBeat";
    private static final String GLOBAL = "fire-global";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static HeartBeatInfoStorage instance;

    private final SharedPreferences preferences;

    private HeartBeatInfoStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static synchronized HeartBeatInfoStorage getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatInfoStorage(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the heartbeat of the SDK with this tag is due at millis; records millis when it is. */
    synchronized boolean shouldSendSdkHeartBeat(String tag, long millis) {
        return due(tag, millis);
    }

    /** Whether the global heartbeat is due at millis; records millis when it is. */
    synchronized boolean shouldSendGlobalHeartBeat(long millis) {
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
