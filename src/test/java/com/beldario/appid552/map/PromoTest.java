/*
 * Robolectric tests of the promo pop-up that the map screen starts, and of the app's own promo
 * rows in lists and in settings. setUp starts the server, grants permissions, installs the city
 * database and clears MapOsmFragment.popUpShown, a static flag that otherwise allows the pop-up
 * only once per process. applyConfig fetches the center-menu config through MyTaskGet and hands it
 * to MainJsonHelper, which is how the pop-up's items reach the preferences. nextStarted, row and
 * clickRow find started intents and pop-up rows by title. assertPromo matches a shown promo
 * against PromoProvider.getApps and checks the store link that its button opens.
 */
package com.beldario.appid552.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.map_module.CategoriesListActivity;
import com.beldario.appid552.preferences.SettingsActivity;
import com.beldario.appid552.promo.PromoProvider;
import com.beldario.appid552.start.AppItem;
import com.beldario.appid552.start.MainJsonHelper;
import com.beldario.appid552.start.PopUpActivity;

import java.util.ArrayList;

import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J19: the promo pop-up of the map screen and the house ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostHelper.startServer();
        HostHelper.grantPermissions();
        MapScreen.installDatabase();
        // the pop-up shows once a process
        MapOsmFragment.popUpShown = false;
    }

    /** The config from the server stand-in, applied as the start applies it. */
    void applyConfig() {
        // doInBackground is called directly, so the fetch of Settings.getCenterMenuUrl runs
        // synchronously on the test thread rather than as a background task.
        Object config = new MyTaskGet(app, "StartActivity").doInBackground(new Settings().getCenterMenuUrl(app));
        // Applying the config writes its items into the preferences that PopUpActivity reads, so
        // this call must come before the map or the pop-up is built.
        new MainJsonHelper(app, new MyPreferencesManager(app), "").applyMainJson(config, null);
    }

    static Intent nextStarted(Activity activity, Class<?> target) {
        // Idling the main looper first runs any posted work, so an intent started from a posted
        // runnable has been recorded before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the recorded intents in order, skipping those with a null component or another
        // class. Skipped intents are consumed and do not come back on a later call.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName()))
                return intent;
        // Returns null when no intent for target was started, which
        // dontShowAgainKeepsThePopUpClosed relies on.
        return null;
    }

    static View row(PopUpActivity popUp, String title) {
        ViewGroup rows = popUp.findViewById(R.id.pop_up_main);
        // A linear scan over the direct children of pop_up_main, comparing the text of
        // pop_up_item_title. The first equal row wins; null means none matched, and clickRow would
        // then throw a NullPointerException.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.pop_up_item_title)).getText().toString().equals(title))
                return rows.getChildAt(i);
        return null;
    }

    static Intent clickRow(PopUpActivity popUp, String title) {
        row(popUp, title).findViewById(R.id.pop_up_item_button).performClick();
        // Returns the first intent recorded by the pop-up's shadow, or null if the click started
        // nothing.
        return shadowOf(popUp).getNextStartedActivity();
    }

    @Test
    public void mapScreenPopUpListsTheServersPromosAndOpensEachByItsType() {
        applyConfig();
        GetDirectionsActivity map = Robolectric.buildActivity(GetDirectionsActivity.class).setup().get();
        // The map screen starts the pop-up by itself, and its intent is reused so the pop-up gets
        // the same extras it would in the app.
        Intent popUpIntent = nextStarted(map, PopUpActivity.class);
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class, popUpIntent).setup().get();

        // Each row type opens differently: a categories item opens CategoriesListActivity, an app
        // item a market details uri, and a web item its http url.
        assertEquals(CategoriesListActivity.class.getName(), clickRow(popUp, "Mobotown categories").getComponent().getClassName());
        assertEquals("market://details?id=com.beldario.appid553", clickRow(popUp, "Northfield City Guide").getDataString());
        assertEquals("http://mt.example/552", clickRow(popUp, "Mobotown on the web").getDataString());
    }

    @Test
    public void aShowItemExpandsToTheGameItemsAndCloseGoesBack() throws Exception {
        new MainJsonHelper(app, new MyPreferencesManager(app), "").applyMainJson(new JSONParser().parse(
                "{\"pop_up_items\": [{\"title\": \"Games\", \"type\": \"3\"}], \"pop_up_game_items\":"
                        + " [{\"title\": \"Mobotown Crosswords\", \"uri\": \"com.beldario.crosswords552\", \"type\": \"0\"}]}"), null);
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class).setup().get();

        clickRow(popUp, "Games");
        assertEquals("Games", ((TextView) popUp.findViewById(R.id.pop_up_title)).getText().toString());
        assertEquals("market://details?id=com.beldario.crosswords552", clickRow(popUp, "Mobotown Crosswords").getDataString());
        // Close on the expanded list goes back to the top list instead of finishing, so the Games
        // row can be found again.
        popUp.findViewById(R.id.pop_up_close).performClick();
        assertFalse(popUp.isFinishing());
        assertNotNull(row(popUp, "Games"));
    }

    @Test
    public void dontShowAgainKeepsThePopUpClosed() {
        GetDirectionsActivity map = Robolectric.buildActivity(GetDirectionsActivity.class).setup().get();
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class, nextStarted(map, PopUpActivity.class)).setup().get();
        // Don't show again must be pressed before close, and close then finishes the pop-up.
        popUp.findViewById(R.id.pop_up_dont_show).performClick();
        popUp.findViewById(R.id.pop_up_close).performClick();
        assertTrue(popUp.isFinishing());

        // The static flag is cleared again so that only the saved choice, not the once-per-process
        // guard, can stop the second map from starting the pop-up.
        MapOsmFragment.popUpShown = false;
        GetDirectionsActivity next = Robolectric.buildActivity(GetDirectionsActivity.class).setup().get();
        assertNull(nextStarted(next, PopUpActivity.class));
    }

    @Test
    public void withoutTheServersListThePopUpListsTheGuideApps() {
        // No config is applied here, so the pop-up falls back on the guide apps.
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class).setup().get();
        ArrayList<String> guides = new ArrayList<>();
        for (AppItem guide : new PromoProvider().getGuideApps(app))
            guides.add(guide.title);
        ViewGroup rows = popUp.findViewById(R.id.pop_up_main);
        // the purchase, then three of the guide apps
        assertEquals(4, rows.getChildCount());
        // Row 0 is the purchase row and is skipped. Rows 1 to 3 must each be one of the guide
        // apps, in any order.
        for (int i = 1; i < 4; i++)
            assertTrue(guides.contains(((TextView) rows.getChildAt(i).findViewById(R.id.pop_up_item_title)).getText().toString()));
    }

    @Test
    public void listOfACategoryStartsWithTheAppsOwnPromo() {
        GetDirectionsActivity map = Robolectric.buildActivity(GetDirectionsActivity.class,
                new Intent().putExtra("map_id", "13")).setup().get();
        // Switching to the list and idling the looper lets the list's rows be filled before they
        // are read.
        map.findViewById(R.id.map_activity_switch_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = map.listView;
        // Position getHeaderViewsCount is the first row after the headers, which is where the
        // app's own promo must appear.
        View promo = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertPromo(promo, R.id.ads_my_native_title, R.id.ads_my_native_button);
    }

    /** A list row's native ad is as wide as its dimension, on a dense screen too (AdSize takes dp). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void listRowsNativeAdTakesItsSizeInDp() throws Exception {
        // With native_offline set to native, the list rows carry the native ad container that the
        // loop below looks for.
        new MainJsonHelper(app, new MyPreferencesManager(app), "").applyMainJson(new JSONParser().parse("{\"native_offline\": \"native\"}"), null);
        GetDirectionsActivity map = Robolectric.buildActivity(GetDirectionsActivity.class,
                new Intent().putExtra("map_id", "13")).setup().get();
        map.findViewById(R.id.map_activity_switch_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = map.listView;
        ViewGroup ad;
        // Rebuilds the first row until it holds ads_native_list_container, with no bound on the
        // number of tries.
        do
            ad = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.ads_native_list_container);
        while (ad == null);
        // On xhdpi a dimension in pixels is twice its dp value. For example, a 300dp native_width
        // gives 600 pixels, and the ad view's minimum width must be 600 as well, meaning dp were
        // converted exactly once.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.native_width), ad.getChildAt(0).getMinimumWidth());
    }

    @Test
    public void settingsAdContainerShowsTheAppsOwnPromo() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup container = settings.findViewById(R.id.settings_ads_container);
        // The settings container must hold exactly one child, the single promo row.
        assertEquals(1, container.getChildCount());
        assertPromo(container.getChildAt(0), R.id.pop_up_item_title, R.id.pop_up_item_button);
    }

    /** The row shows one of the app's own promos, and its button opens that app's store page. */
    void assertPromo(View promo, int titleId, int buttonId) {
        String title = ((TextView) promo.findViewById(titleId)).getText().toString();
        AppItem shown = null;
        // Every PromoProvider.getApps item is compared by title. With duplicate titles the last
        // match wins.
        for (AppItem item : new PromoProvider().getApps(app))
            if (item.title.equals(title))
                shown = item;
        // The title is passed as the assertion message, so a failure names the title that was not
        // found.
        assertNotNull(title, shown);
        promo.findViewById(buttonId).performClick();
        // The store intent is read from the application's shadow rather than the activity's, so it
        // is found whichever context started it.
        assertEquals("market://details?id=" + shown.link, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
