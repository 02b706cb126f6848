/*
 * Decides whether routing must be bought first, checking the saved purchase flag before asking
 * BillingHelper.
 */
package com.beldario.appid552.billing;

import android.content.Context;

import com.beldario.appid552.helper.MyPreferencesManager;

/**
 * The purchase gate of routing on the offline map.
 */
public class OfflineMapHelper {

    /**
     * True while routing must wait for the purchase: it is not bought (offline_map_access 1, kept
     * by BillingHelper) and the offline map is sold here (BillingHelper.shouldOfferOfflineMap).
     * The BillingHelper asked also checks the store, so a purchase made elsewhere counts from the
     * next time.
     */
    public boolean shouldShowOfflineAlert(Context context, MyPreferencesManager preferences) {
        // The saved flag answers first, so a bought copy never builds a BillingHelper.
        if (preferences.loadIntPreferences("offline_map_access") == 1)
            return false;
        // Otherwise BillingHelper decides, built here with the source "routing".
        return new BillingHelper(context, false, "routing").shouldOfferOfflineMap();
    }
}
