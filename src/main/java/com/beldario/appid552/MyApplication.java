/*
 * Sets up app-wide services at process start and hands out Google Analytics trackers, one per
 * AnalyticsTarget. onCreate starts Flurry with a key from ApiKeys. getTracker builds each tracker
 * lazily on first request and caches it in a shared map, so later callers get the same instance.
 */
package com.beldario.appid552;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid552.config.ApiKeys;

import java.util.HashMap;

public class MyApplication extends Application {
    /**
     * Cache of built trackers keyed by target; each entry is created once and then reused.
     */
    HashMap<AnalyticsTarget, Tracker> trackers = new HashMap<AnalyticsTarget, Tracker>();

    public MyApplication() {
    }

    /**
     * Synchronized so two threads asking for the same target cannot both build and store a
     * tracker. A null target passes the key check and falls to the else branch, which gives an
     * app-config tracker stored under the null key.
     */
    synchronized public Tracker getTracker(AnalyticsTarget trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == AnalyticsTarget.APP_TRACKER) {
                t = analytics.newTracker(R.xml.analytics);
            } else if (trackerId == AnalyticsTarget.INVITATION_TRACKER) {
                t = analytics.newTracker("UA-XXXXXXXX-4");
            } else if (trackerId == AnalyticsTarget.ANALYTICS_FOR_REMINDERS) {
                t = analytics.newTracker("UA-XXXXXXXX-5");
            } else if (trackerId == AnalyticsTarget.ANALYTICS_FOR_REMINDERS_CITY_GUIDES) {
                t = analytics.newTracker("UA-XXXXXXXX-10");
            } else if (trackerId == AnalyticsTarget.ANALYTICS_FOR_SEPARATE_GUIDE) {
                t = analytics.newTracker("UA-XXXXXXXX-11");
            } else if (trackerId == AnalyticsTarget.ANALYTICS_FOR_GUIDE) {
                t = analytics.newTracker("UA-XXXXXXXX-3");
            } else if (trackerId == AnalyticsTarget.ANALYTICS_FOR_EASYMAP) {
                t = analytics.newTracker("UA-XXXXXXXX-2");
            } else {
                t = analytics.newTracker(R.xml.analytics);
            }
            trackers.put(trackerId, t);
            Log.d("MyApplication", "t = " + t);
        }
        Log.d("MyApplication", "trackerId = " + trackerId);
        return trackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex here, before onCreate, so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ApiKeys apiKeys = new ApiKeys();
        FlurryAgent.init(this, apiKeys.getKey());

        try {
            // Loads and initialises AsyncTask on the thread running onCreate; any failure is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }
}
