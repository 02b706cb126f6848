/*
 * Hosts the purchase flow. onCreate builds a BillingHelper for the source named in "from" and
 * shows its buy dialog. buyPurchase asks the billing service for a buy intent and launches it with
 * request code 1001, and onActivityResult passes that request's result back to the helper. Each
 * buy attempt is logged to Flurry under the source.
 */
package com.beldario.appid552.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchase screen (the pop-up's "buy", extra "from" names the source): shows BillingHelper's
 * buy dialog, starts the Play purchase flow for the SKU it picks and hands the flow's result back
 * to BillingHelper. A refused or failed buy request shows the buy dialog again.
 */
public class BillingActivity extends AppCompatActivity {

    BillingHelper billing;
    String source;

    public void buyPurchase(String sku) {
        logFlurryEvent("buy", source, "start buy");
        try {
            // With no billing service, no intent is requested and the buy dialog shows again.
            if (billing.billingService != null) {
                // Billing API version 3, an in-app product type and an empty developer payload.
                Bundle buyIntentBundle = billing.billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    // 1001 is the request code that onActivityResult matches; all flag arguments
                    // are 0, so no fill-in intent flags change.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // the buy dialog shows again below
        }
        billing.showBuyDialog();
    }

    public void logFlurryEvent(String event, String param, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(param, value);
        // Sends one parameter, so logFlurryEvent("buy", "popup", "start buy") logs buy with
        // {popup=start buy}.
        FlurryAgent.logEvent(event, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase flow's result reaches BillingHelper; other request codes are ignored.
        if (requestCode == 1001) {
            billing.onPurchaseResult(resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing);

        source = getIntent().getStringExtra("from");
        billing = new BillingHelper(this, true, source);
        billing.showBuyDialog();
    }
}
