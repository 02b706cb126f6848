package stubs.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's in-app billing service (bound with the intent
 * com.android.vending.billing.InAppBillingService.BIND): it answers as for a user who has paid
 * nothing. There are no purchases, and a buy request is refused with the user-cancelled response.
 * Only a test's own addPurchase call gives it a purchase.
 */
public class BillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    final ArrayList<String> purchasedSkus = new ArrayList<>();

    public void addPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            // No BUY_INTENT is included; the real service returns a PendingIntent with RESULT_OK.
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            if ("inapp".equals(type)) {
                for (String sku : purchasedSkus) {
                    skus.add(sku);
                    data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            // No INAPP_DATA_SIGNATURE_LIST is added, though the real service sends one signature
            // per purchase.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
