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
    static final int RESULT_ITEM_NOT_OWNED = 8;

    final ArrayList<String> purchasedSkus = new ArrayList<>();

    public void addPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    static String tokenOf(String sku) {
        return "token-" + sku;
    }

    final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if ("inapp".equals(type)) {
                for (String sku : purchasedSkus) {
                    skus.add(sku);
                    data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                            + "\",\"purchaseState\":0,\"purchaseToken\":\"" + tokenOf(sku) + "\"}");
                    signatures.add("");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String sku : purchasedSkus) {
                if (tokenOf(sku).equals(purchaseToken)) {
                    purchasedSkus.remove(sku);
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
