package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads): the two callbacks the app
 * overrides.
 */
public abstract class AdListener {
    /**
     * Lacks the real class's other callbacks, such as onAdOpened and onAdClosed.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
