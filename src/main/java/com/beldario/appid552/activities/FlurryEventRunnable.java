/*
 * Holds an event category and a parameter map; when run, on whatever thread executes it, passes
 * both to FlurryAgent.logEvent as one analytics event.
 */
package com.beldario.appid552.activities;

import com.flurry.android.FlurryAgent;

import java.util.Map;

class FlurryEventRunnable implements Runnable {
    final SubActivity activity;
    final String category;
    final Map<String, String> parameters;

    FlurryEventRunnable(final SubActivity activity, final String category, final Map<String, String> parameters) {
        this.activity = activity;
        this.category = category;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        FlurryAgent.logEvent(category, parameters);
    }
}
