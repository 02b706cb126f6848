package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' BaseAdView (play-services-ads), the common part of AdView and
 * NativeExpressAdView: a plain, empty view of the ad's size. Every load reports "no fill" to the
 * listener on the main looper, so the app's own house-ad paths run.
 */
public class BaseAdView extends FrameLayout {
    String adUnitId;
    AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request is ignored and nothing is fetched or shown, whereas the real view loads an ad
     * over the network.
     */
    public void loadAd(AdRequest adRequest) {
        Log.d("Ads", "no fill for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null)
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }
}
