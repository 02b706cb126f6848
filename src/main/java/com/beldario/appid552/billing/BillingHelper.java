/*
 * Wraps the store's in-app billing service for one screen. The constructor binds to the service,
 * and once it connects a silent background query records premium status both in isPremium and in
 * the "offline_map_access" preference (1 or 0). showBuyDialog starts a purchase through the host
 * BillingActivity, which must pass the result intent to onPurchaseResult; that method checks the
 * product id against the two SKUs before marking the user premium. restorePurchases runs the same
 * query on the caller's thread, and checkPremium and runDelayed either show the already-premium
 * dialog or query again. When alertEnabled is set, closing any result dialog presses back on the
 * host activity.
 */
package com.beldario.appid552.billing;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.sale.SaleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    //for debugging
    final String logTag = "BillingHelper";
    //sku
    String premiumSku = "offline_map_access552";
    /**
     * A purchase of either premiumSku or saleSku counts as premium in all three checks:
     * onPurchaseResult, restorePurchases and the background query.
     */
    String saleSku = "offline_map_access_sale";

    /**
     * Cached premium status, set by the purchase and query paths. checkPremium reads it to skip a
     * new query.
     */
    boolean isPremium = false;
    /**
     * When true, closing the already-premium, purchase-success or buy-cancel dialog calls
     * onBackPressed on the context cast to BillingActivity; any exception from that cast or call
     * is swallowed.
     */
    boolean alertEnabled = false;

    /**
     * Analytics label passed as the second argument of every buy and activation event.
     */
    String source = "";
    /**
     * Filled by setPlacement and appended to the "end buy" Flurry event, so a purchase after the
     * alert logs "end buy alert". It stays empty if no placement was set.
     */
    String buyPlacement = "";

    Context context;
    /**
     * Null until the connection completes and null again after a disconnect; every billing call
     * checks it first.
     */
    public IInAppBillingService billingService;

    MyPreferencesManager preferences;

    /**
     * The context is used for binding, preferences and every later dialog, so it must stay valid
     * while the helper lives. serviceConnection is assigned in this constructor before bindService
     * receives it.
     */
    public BillingHelper(Context c, boolean alertEnabled, String source) {
        this.source = source;
        this.context = c;
        this.alertEnabled = alertEnabled;

        //for checking if purchases active
        preferences = new MyPreferencesManager(context);

        // Create serviceConnection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The first query runs as soon as the binder arrives, with showResult false, so a
                // premium user sees no dialog on start.
                billingService = IInAppBillingService.Stub.asInterface(service);

                //check if already premium (by sale included)
                checkPremium(false);
            }
        };

        //bind service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Newer Android versions reject implicit intents for bindService, so the package is set to
        // make the intent explicit.
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The error text is logged as the key of a one-entry Flurry parameter map whose value is
     * "load". A generic message follows, and its OK button only closes the dialog.
     */
    private void showError(String error) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(error, "load");
        FlurryAgent.logEvent("billing error", m);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Shown from checkPremium when isPremium is already true.
     */
    final void showAlreadyPremium() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //when alerts enabled call back
                if(alertEnabled) {
                    try {
                        ((BillingActivity)context).onBackPressed();
                    } catch (Exception e) {
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * The Buy button always casts the context to BillingActivity, so this dialog needs that host.
     * Only that host gets the show event and the ALERT placement.
     */
    public void showBuyDialog() {
        if (context instanceof BillingActivity) {
            ((BillingActivity)context).logFlurryEvent("buy", source, "show alert");
            setPlacement(BillingTrigger.ALERT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message = context.getString(R.string.but_premium_you_will_get);

        // For example, a base text "X" becomes "X, offline map." when the offline map is offered,
        // and "X." otherwise.
        if(shouldOfferOfflineMap())
            message += ", " + context.getString(R.string.map_offline_map).toLowerCase();

        message += ".";
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((BillingActivity)context).buyPurchase(premiumSku);
            }
        });
        builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //when alerts enabled call back
                if(alertEnabled) {
                    try {
                        ((BillingActivity)context).onBackPressed();
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Not cancellable, so only Buy or Cancel closes it and the back-press callback on Cancel
        // always gets its chance to run.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The decision rests on requestCode being -1 with purchase data present, otherwise "Invalid
     * code". Next, the purchase JSON's productId must match one of the two SKUs, otherwise
     * "Invalid SKU". Unparsable JSON or a missing productId reports "JSONException".
     */
    public void onPurchaseResult(int requestCode, Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");


        if (requestCode == -1 && purchaseData != null) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                // getString throws JSONException when productId is absent, so that case lands in
                // the catch below.
                String sku = jo.getString("productId");
                //check if correct sku
                if(sku != null && (sku.equals(premiumSku) || sku.equals(saleSku))) {
                    // Each host type logs through its own analytics; a context matching none of
                    // the three types logs nothing.
                    if (context instanceof BillingActivity) {
                        ((BillingActivity)context).logFlurryEvent("buy", source, "end buy " + buyPlacement);
                        ((BillingActivity)context).logFlurryEvent("activation", "buy", "load");
                    }

                    if (context instanceof SaleActivity) {
                        ((SaleActivity)context).logAnalyticsEvent("buy", source, "end buy");
                        ((SaleActivity)context).logAnalyticsEvent("activation", "buy", "load");
                    }

                    if (context instanceof MapActivity) {
                        ((MapActivity)context).sendEvent("buy", source, "end buy");
                        ((MapActivity)context).sendEvent("activation", "buy", "load");
                    }

                    //change premium status
                    preferences.saveIntPreferences("offline_map_access", 1);
                    // The preference keeps the status beyond this helper instance, while the flag
                    // lets checkPremium answer without a new query.
                    isPremium = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.now_you_have_premium));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //when alerts enabled call back
                            if(alertEnabled) {
                                try {
                                    ((BillingActivity)context).onBackPressed();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    builder.show();
                } else {
                    showError("Invalid SKU");
                }
            } catch (JSONException e) {
                showError("JSONException");
            }
        } else {
            showError("Invalid code");
        }
    }

    /**
     * BANNER and ALERT, the only two values, map to their lower-case labels.
     */
    public void setPlacement(BillingTrigger trigger) {
        if(trigger.equals(BillingTrigger.BANNER))
            buyPlacement = "banner";
        if(trigger.equals(BillingTrigger.ALERT))
            buyPlacement = "alert";
    }

    /**
     * A cached true shows the dialog whatever showResult is. Otherwise the background query
     * decides, and it shows the dialog only when showResult is true and a premium SKU is owned.
     */
    public void checkPremium(boolean showResult) {
        //check if already premium
        if (isPremium) {
            showAlreadyPremium();
        } else {
            queryPurchasesAsync(showResult);
        }
    }

    /**
     * Synchronous form of the query: the billing call runs on the caller's thread. It returns
     * false on RemoteException or when either list is missing. It returns the unchanged cached
     * isPremium when the service is not bound or the response code is not 0. Otherwise it writes 1
     * or 0 to the preference. The given dialog, if showing, is dismissed only on a match.
     */
    public boolean restorePurchases(AlertDialog alertDialog) {
        //if can't restore return false
        try {
            if(billingService != null) {
                Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    //string array of owned item ids
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    //string array of user's item purchase details (signed, encrypted)
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDataList == null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (ownedSkus == null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return false;
                    }

                    // The two lists are read in parallel, with index i of the item list belonging
                    // to entry i of the data list. The loop stops at the first matching SKU.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        //check if correct sku
                        if (sku != null && (sku.equals(premiumSku) || sku.equals(saleSku))) {
                            //change premium status
                            preferences.saveIntPreferences("offline_map_access", 1);
                            isPremium = true;
                            Log.d(logTag, "User is premium");

                            if(alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }

                            return isPremium;
                        }
                    }

                    //set not premium
                    preferences.saveIntPreferences("offline_map_access", 0);
                    // Reached only when no owned item matched, so both the stored and cached
                    // status are cleared.
                    isPremium = false;
                } else {
                    return isPremium;
                }
            }
        } catch (RemoteException e) {
            //toast error
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
            return false;
        }

        return isPremium;
    }

    /**
     * The same connection object given to bindService is needed again to unbind.
     */
    public ServiceConnection serviceConnection;
    /**
     * doInBackground returns 1 when a premium SKU is owned and 0 when none is owned. It returns
     * -9999 when the service is unbound or the call throws. The preference is written on the
     * worker thread, while onPostExecute sets isPremium again on the main thread.
     */
    public void queryPurchasesAsync(final boolean showResult) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    if(billingService != null) {
                        Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            //string array of owned item ids
                            ArrayList<String> ownedSkus =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            //string array of user's item purchase details (signed, encrypted)
                            ArrayList<String> purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String sku = ownedSkus.get(i);
                                //check if correct sku
                                if (sku != null && (sku.equals(premiumSku) || sku.equals(saleSku))) {
                                    //change premium status
                                    preferences.saveIntPreferences("offline_map_access", 1);
                                    isPremium = true;
                                    return 1;
                                }
                            }

                            //set not premium
                            preferences.saveIntPreferences("offline_map_access", 0);
                            isPremium = false;
                            return 0;
                        } else {
                            return response * -1;
                        }
                    }
                } catch (RemoteException e) {

                }

                // -9999 cannot collide with 0, 1 or a negated response code, so it marks the
                // no-service and RemoteException cases.
                return -9999;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The builder is prepared for every result but shown only for result 1 with
                // showResult true; all other results end silently.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.you_already_premium));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //when alerts enabled call back
                        if(alertEnabled) {
                            try {
                                ((BillingActivity)context).onBackPressed();
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                // has purchase; negative result is the negated error code
                if (result == 1) {
                    isPremium = true;
                    if (showResult)
                        builder.show();
                }
            }
        };

        // From Honeycomb on, plain execute runs AsyncTasks one after another, so the thread pool
        // lets this query run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        else
            task.execute();
    }

    /**
     * True only when "is_offline_map_paid" is not "0" and the stored start language differs from
     * the device language. For example, paid "1", stored "en" and device "de" gives true; with
     * device "en" it gives false. Both preferences must be non-null, since equals is called on
     * them.
     */
    public boolean shouldOfferOfflineMap() {
        String isOfflineMapPaid = preferences.loadStringPreferences("is_offline_map_paid");
        String DefaultLanguage = preferences.loadStringPreferences("start_default_language");

        String currentLanguage = Locale.getDefault().getLanguage();

        if (!isOfflineMapPaid.equals("0")
                && !DefaultLanguage.equals(currentLanguage))
            return true;
        else
            return false;
    }

    /**
     * The Handler attaches to the calling thread's looper, so this must run on a looper thread,
     * normally the main one. After 1000 ms it calls checkPremium(false).
     */
    public void runDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPremium(false);
            }
        }, 1000);
    }

}
