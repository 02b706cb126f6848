/*
 * Robolectric tests of MainActivity. Each test builds the activity from a fresh intent and checks
 * one behaviour: the banner from saved preferences, location listener registration across the
 * lifecycle, the update dialog's two buttons, the promo pop-up once per run, and the left menu
 * drawer. setUp starts the host server before each test and clears the static popupShown flag,
 * because a static field outlives the activity and would let one test's pop-up suppress the next.
 * waitFor drives the main looper while results arrive from background work.
 */
package com.beldario.appid552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.map_module.CategoriesListActivity;
import com.beldario.appid552.start.PopUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.ref.WeakReference;
import java.time.Duration;

/**
 * J22: the main menu screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Values saved here go through the same application context the activity uses, so they are
     * what MainActivity reads on creation.
     */
    final MyPreferencesManager preferences = new MyPreferencesManager(context);

    @Before
    public void setUp() throws Exception {
        HostHelper.startServer();
        MainActivity.popupShown = false;
    }

    MainActivity start(Intent intent) {
        // setup takes the activity through create to visible, so dialogs and activities started in
        // onCreate or onResume are already recorded when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper (and the clock the image loader's delays wait on) until the condition
     * holds or five seconds have passed.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // It runs at most 50 rounds of 100 ms real sleep, about five seconds. Each round also
        // advances the looper clock 250 ms, so the scheduled clock can move 12.5 s and delayed
        // posts come due quickly. It does not throw on timeout: the caller's assertions fail
        // instead.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /**
     * The banner shows the author and the picture the config names, loaded from its server.
     */
    @Test
    public void mainMenuShowsTheBannerFromTheServer() throws Exception {
        // As MainJsonHelper saves them from the config's banner_author and banner_url.
        preferences.saveStringPreferences("banner_author", "Mobotown tourist office");
        preferences.saveStringPreferences("top_banner_url", "http://api.mt.example/img/banner.png");

        final MainActivity activity = start(new Intent(context, MainActivity.class));
        final ImageView banner = (ImageView) activity.findViewById(R.id.main_banner);
        // The drawable is set only once the picture has been fetched and posted back, so the
        // assertions wait for it.
        waitFor(() -> banner.getDrawable() != null);

        assertEquals("Mobotown tourist office", ((TextView) activity.findViewById(R.id.main_banner_author)).getText().toString());
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
    }

    /**
     * The screen takes the device's location updates while shown, after a garbage collection too,
     * and gives them up when it pauses.
     */
    @Test
    public void locationUpdatesRunWhileShown() throws Exception {
        // Permissions and a location come first, so the screen is able to register its listener.
        HostHelper.grantPermissions();
        HostHelper.giveLocation(55.75, 37.62);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).create();
        // Loops on System.gc until a throwaway object's weak reference clears, proving that at
        // least one collection ran between create and resume. A listener reachable only through a
        // weak reference would then already be gone.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; )
            System.gc();
        // The lifecycle is stepped by hand rather than with setup, so the collection falls between
        // create and start.
        screen.start().postCreate(null).resume();
        // A non-empty listener list after resume and an empty one after pause show registration in
        // one and removal in the other.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        screen.pause();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * With an update_url the screen offers the update: Download saves the offered version and opens
     * the store page; Cancel only closes the dialog.
     */
    @Test
    public void updateDialogSavesTheVersionAndOpensTheStore() {
        String url = "http://play.google.com/store/apps/details?id=com.beldario.appid552";
        // As MapActivity passes the update on.
        MainActivity activity = start(new Intent(context, MainActivity.class).putExtra("update_url", url).putExtra("account_version", 3));
        // The dialog is shown during setup, so it is already the latest dialog when start returns.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.start_have_update), shadowOf(dialog).getMessage().toString());
        // Clearing drops what setup started, such as the promo pop-up, so the next started
        // activity read below is the one opened by the click.
        shadowOf(context).clearNextStartedActivities();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs whatever the click posted before the preference and the started intent are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // 3 is the account_version extra passed in, which the positive button stores.
        assertEquals(3, preferences.loadIntPreferences("account_version"));
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(url, store.getDataString());
    }

    @Test
    public void cancelClosesTheUpdateDialog() {
        start(new Intent(context, MainActivity.class).putExtra("update_url", "http://play.google.com/store").putExtra("account_version", 3));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(context).clearNextStartedActivities();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The looper is idled so any work posted by the click has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(0, preferences.loadIntPreferences("account_version"));
        // With the queue cleared above, a null here shows that Cancel started nothing.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * The promo pop-up opens on the first main menu of a run, online and without the purchase.
     */
    @Test
    public void popUpOpensOncePerRun() {
        start(new Intent(context, MainActivity.class));
        // The first MainActivity of the run starts PopUpActivity during setup.
        assertEquals(PopUpActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // The second screen in the same test sees popupShown still set from the first, so it
        // starts nothing.
        start(new Intent(context, MainActivity.class));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void popUpStaysClosedOfflineOrAfterThePurchase() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the test makes the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(new Intent(context, MainActivity.class));
        assertNull(shadowOf(context).getNextStartedActivity());

        // Restoring the network makes the second case differ only by offline_map_access set to 1,
        // which the test treats as the purchase.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        preferences.saveIntPreferences("offline_map_access", 1);
        start(new Intent(context, MainActivity.class));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * The screen fetches the left menu from the config server and, on a new device too, its
     * drawer lists it; an entry opens its screen.
     */
    @Test
    public void leftDrawerListsTheServersMenuAndOpensAnEntry() throws Exception {
        MainActivity activity = start(new Intent(context, MainActivity.class));
        ListView menu = (ListView) activity.findViewById(R.id.sub_activity_left_menu);
        // The menu is fetched in the background, so the test waits until the adapter has rows.
        waitFor(() -> menu.getAdapter().getCount() > 0);
        assertEquals(10, menu.getAdapter().getCount());
        assertEquals("Categories", menu.getAdapter().getItem(3));
        // Clearing drops the pop-up and anything else setup started, so only the click's activity
        // is read below.
        shadowOf(context).clearNextStartedActivities();

        // With a null view and id 0, performItemClick still calls the list's item click listener
        // with position 3, the Categories entry.
        menu.performItemClick(null, 3, 0);

        assertEquals(CategoriesListActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
