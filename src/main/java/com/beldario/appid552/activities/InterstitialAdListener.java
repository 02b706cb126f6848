/*
 * Listens to an interstitial ad: a successful load immediately asks the activity to display it. A
 * load failure is sent as an "errors" analytics event labelled with the app id and error code.
 */
package com.beldario.appid552.activities;

import com.google.android.gms.ads.AdListener;
import com.beldario.appid552.helper.Settings;

class InterstitialAdListener extends AdListener {
    final SubActivity activity;

    InterstitialAdListener(final SubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Settings settings = new Settings();
        String appId = settings.getAppId(activity);
        activity.sendEvent("errors", "ad main", appId + ": " + String.valueOf(errorCode));
    }

    @Override
    public void onAdLoaded() {
        activity.displayInterstitial();
    }
}
