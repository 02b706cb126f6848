/*
 * Follows the offline-map purchase through the popup's offer, the billing screen, the menu's sale
 * screen and the purchase-flow result. setUp binds a fake billing service whose addPurchase
 * decides what the store reports, and starts the local server. It also loads the main JSON config
 * through MyTaskGet and MainJsonHelper, so the offers have data. Every test reads
 * "offline_map_access", which stays 0 until the store knows "offline_map_access552" and becomes 1
 * once it does. shownDialog is the shared way to read a dialog after pending main-thread work has
 * run.
 */
package com.beldario.appid552.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MainActivity;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.sale.SaleActivity;
import com.beldario.appid552.start.MainJsonHelper;
import com.beldario.appid552.start.PopUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.billing.BillingService;

/**
 * J20: the purchase. The device speaks German, so the English guide sells its offline map too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class PurchaseTest {
    Application app;
    MyPreferencesManager preferences;
    BillingService store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = new MyPreferencesManager(app);
        store = HostHelper.bindBilling();
        HostHelper.startServer();
        // doInBackground is called directly on the test thread, so the config is fetched and
        // applied before any test runs, with no task or idle needed.
        Object config = new MyTaskGet(app, "StartActivity").doInBackground(new Settings().getCenterMenuUrl(app));
        new MainJsonHelper(app, preferences, "").applyMainJson(config, null);
        // the purchases query runs at once, its answer on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Idles first so that dialogs posted by clicks or store answers exist. It returns null both
     * when no dialog was shown and when the latest one was dismissed, which lets a test assert
     * that nothing is showing.
     */
    static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String titleOfFirstRow(PopUpActivity popUp) {
        ViewGroup rows = popUp.findViewById(R.id.pop_up_main);
        // The offer is expected in the first row of the pop_up_main container.
        return ((TextView) rows.getChildAt(0).findViewById(R.id.pop_up_item_title)).getText().toString();
    }

    @Test
    public void onlyAPurchaseTheStoreKnowsUnlocksRoutingAndEndsTheOffer() {
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class).setup().get();
        // The expected title joins two strings with " + " and lowercases the second; with the
        // German qualifier both come from the German resources.
        String offer = app.getString(R.string.disable_advertising) + " + " + app.getString(R.string.map_offline_map).toLowerCase();
        assertEquals(offer, titleOfFirstRow(popUp));
        ViewGroup rows = popUp.findViewById(R.id.pop_up_main);
        rows.getChildAt(0).findViewById(R.id.pop_up_item_button).performClick();
        Intent purchase = shadowOf(popUp).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), purchase.getComponent().getClassName());
        // The "from" extra tells the billing screen that it was opened from the popup.
        assertEquals("popup", purchase.getStringExtra("from"));

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, purchase).setup().get();
        AlertDialog buyDialog = shownDialog();
        // Positive starts a purchase, but the fake store holds none yet and refuses it.
        buyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // unpaid: the store refuses, the buy dialog is offered again and nothing unlocks
        AlertDialog again = shownDialog();
        // Equal messages show that the refusal brought back the same buy dialog rather than a
        // result dialog.
        assertEquals(shadowOf(buyDialog).getMessage(), shadowOf(again).getMessage());
        assertEquals(0, preferences.loadIntPreferences("offline_map_access"));
        assertTrue(new OfflineMapHelper().shouldShowOfflineAlert(billing, preferences));

        store.addPurchase("offline_map_access552");
        // Asks the store again now that it holds the product; its answer is delivered on the idle
        // inside shownDialog.
        billing.billing.checkPremium(true);
        assertEquals(app.getString(R.string.you_already_premium), shadowOf(shownDialog()).getMessage());
        assertEquals(1, preferences.loadIntPreferences("offline_map_access"));
        assertFalse(new OfflineMapHelper().shouldShowOfflineAlert(billing, preferences));
        PopUpActivity paidPopUp = Robolectric.buildActivity(PopUpActivity.class).setup().get();
        assertFalse(offer.equals(titleOfFirstRow(paidPopUp)));
        // Once paid, the first row no longer carries the offer and the popup holds three rows.
        assertEquals(3, ((ViewGroup) paidPopUp.findViewById(R.id.pop_up_main)).getChildCount());
    }

    /**
     * The left menu's Premium row opens the sale screen; its button asks the store: unpaid,
     * nothing unlocks; with the purchase, it unlocks.
     */
    @Test
    public void theMenusSaleScreenAsksTheStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.sub_activity_left_menu);
        // The menu fills asynchronously, so the test polls until all ten rows exist; clicking
        // earlier could hit a missing row.
        MapScreen.await(() -> menu.getAdapter().getCount() == 10);
        // Drops the activities started while MainActivity opened, so the next one popped is the
        // one the click starts.
        shadowOf(app).clearNextStartedActivities();
        // Position 9 is the last of the ten rows.
        menu.performItemClick(null, 9, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SaleActivity.class.getName(), intent.getComponent().getClassName());

        SaleActivity sale = Robolectric.buildActivity(SaleActivity.class, intent).setup().get();
        sale.findViewById(R.id.sale_button).performClick();
        // With no purchase in the store, the button shows no dialog and access stays 0.
        assertNull(shownDialog());
        assertEquals(0, preferences.loadIntPreferences("offline_map_access"));

        store.addPurchase("offline_map_access552");
        sale.findViewById(R.id.sale_button).performClick();
        assertEquals(app.getString(R.string.you_already_premium), shadowOf(shownDialog()).getMessage());
        assertEquals(1, preferences.loadIntPreferences("offline_map_access"));
    }

    @Test
    public void purchaseFlowResultUnlocksOnlyWhenOkWithThePremiumSku() {
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // The purchase data carries the premium product id as the JSON the result handler reads.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"offline_map_access552\"}");

        // 1001 is the request code passed for the purchase flow; a cancelled result shows the
        // error even with valid data, so unlocking needs both RESULT_OK and the product.
        billing.onActivityResult(1001, Activity.RESULT_CANCELED, data);
        assertEquals("Billing error!", shadowOf(shownDialog()).getMessage());
        assertEquals(0, preferences.loadIntPreferences("offline_map_access"));

        billing.onActivityResult(1001, Activity.RESULT_OK, data);
        assertEquals(app.getString(R.string.now_you_have_premium), shadowOf(shownDialog()).getMessage());
        assertEquals(1, preferences.loadIntPreferences("offline_map_access"));
    }
}
