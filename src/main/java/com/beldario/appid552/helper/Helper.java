/*
 * Wraps a context for two checks: whether the active network reports itself connected, and
 * conversion from dp to pixels by screen density.
 */
package com.beldario.appid552.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

/**
 * Network check and dp conversion.
 */
public class Helper {
    Context context;

    public Helper(Context context) {
        this.context = context;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info and so false.
        return info != null && info.isConnected();
    }

    public float dipToPixel(float dp) {
        return dipToPixels(context, dp);
    }

    public static float dipToPixels(Context context, float dp) {
        // At a density of 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
