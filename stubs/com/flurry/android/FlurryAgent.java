package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry analytics' FlurryAgent (no served version has the init(Context, String) the
 * app calls): each call is written to the log under the tag "FlurryAgent".
 */
public final class FlurryAgent {
    static final String TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init " + apiKey);
    }

    /**
     * This stub only writes to the log, whereas the real agent stores events and sends them to
     * Flurry's servers.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.d(TAG, "error " + errorId + ": " + message, exception);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }
}
