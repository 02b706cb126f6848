/*
 * Checks the map screen's rules under Robolectric. Before each test setUp installs the city. Each
 * test then changes that shared state where it needs a missing or broken piece, such as deleting
 * the database, truncating the map file or blanking a preference. It then starts
 * GetDirectionsActivity from splashIntent() and drives it through views, menu items, dialogs,
 * services and the billing helper. Work that finishes later, such as GraphHopper loading,
 * searches, route building and store answers, is waited on with await() rather than asserted at
 * once. The intents the screen launches are read back with started(), so each test checks both
 * what is shown and what is handed on.
 */
package com.beldario.appid552;

import static com.beldario.appid552.MapScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.billing.BillingActivity;
import com.beldario.appid552.billing.OfflineMapHelper;
import com.beldario.appid552.helper.IntentChooser;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.map_module.FavoriteListActivity;
import com.beldario.appid552.map_module.UnZipService;
import com.beldario.appid552.start.StartActivity;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the map screen's jobs rest on, with the city installed as the first run installs it:
 * its launch extras, the list without a database, the map arriving after its download, the search
 * queue, the routing join and its purchase gate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenRulesTest {
    /**
     * The Robolectric application is shared by the tests for preferences, database deletion,
     * string lookups and the shadow that records started services.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the first-run state and any removal it
        // makes affects only itself.
        installCity();
    }

    /**
     * A category chosen elsewhere (IntentChooser's "map" with map_id and map_name, as the left menu
     * sends it) opens with its points on the map, which centres on them.
     */
    @Test
    public void categoryChosenElsewhereOpensOnTheMap() throws Exception {
        // Constructing the IntentChooser with the splash-started screen as context is enough to
        // launch the next screen with map_id 13 and map_name Parks, whose intent started() then
        // picks up.
        new IntentChooser(start(splashIntent()).get(), "map", "13", "Parks");
        GetDirectionsActivity activity = start(started(GetDirectionsActivity.class)).get();
        assertEquals(3, activity.markers.size());
        assertEquals(3, pins(activity.mapFragment.mapView).size());
        assertEquals("Parks", activity.getSupportActionBar().getTitle());
        // The expected centre is the midpoint of the category's extreme pins: (55.7489 + 55.7545)
        // / 2 = 55.7517 and (37.6085 + 37.618) / 2 = 37.61325, within 1e-6.
        org.mapsforge.core.model.LatLong centre = activity.mapFragment.mapView.getModel().mapViewPosition.getCenter();
        assertEquals((55.7489 + 55.7545) / 2, centre.latitude, 1e-6);
        assertEquals((37.6085 + 37.618) / 2, centre.longitude, 1e-6);
    }

    /**
     * The update the config announces (update_url, account_version in the map screen's intent)
     * is offered by the main menu screen.
     */
    @Test
    public void updateAnnouncedAtStartGoesToTheMainMenu() throws Exception {
        // The extras ride on the splash intent; the map screen must pass both on unchanged to
        // MainActivity, including the int account_version, which defaults to 0 if lost.
        start(splashIntent().putExtra("update_url", "http://play.example/552").putExtra("account_version", 2));
        Intent next = started(MainActivity.class);
        assertEquals("http://play.example/552", next.getStringExtra("update_url"));
        assertEquals(2, next.getIntExtra("account_version", 0));
    }

    /**
     * Without the city database the list offers its download, which the start screen does.
     */
    @Test
    public void listWithoutTheDatabaseOffersItsDownload() throws Exception {
        // The city database and its stored hash under Settings.ID are both cleared, so the screen
        // cannot treat an old copy as present.
        app.deleteDatabase(new Settings().getDbFileName(app, "test"));
        new MyPreferencesManager(app).saveStringPreferences("sqlite_hash_" + Settings.ID, "");
        GetDirectionsActivity activity = start(splashIntent()).get();
        click(activity.findViewById(R.id.map_activity_switch_list));
        // A frequency of exactly 1 checks that the download row is offered once and not repeated
        // alongside other rows.
        assertEquals(1, java.util.Collections.frequency(rows(activity.listView), "Download the places database"));
        click(row(activity.listView, "Download the places database"));
        // The download is handed to StartActivity with is_need_easymap_activity set, and the map
        // screen finishes rather than staying behind it.
        assertTrue(started(StartActivity.class).getBooleanExtra("is_need_easymap_activity", false));
        assertTrue(activity.isFinishing());
    }

    /**
     * J16 from the map screen: with the offline map missing the map shows its download bar and
     * routing asks for the map; the bar's button downloads the map (from the server stand-in) and
     * once UnZipService has unzipped it the map is drawn and its graph loaded.
     */
    @Test
    public void mapDownloadedFromItsBarIsDrawn() throws Exception {
        File mobotex = new File(Environment.getExternalStorageDirectory(), "mobotex");
        // Deleting the offlineMap552-gh folder under external storage's mobotex directory removes
        // the offline map, its routing graph included.
        FileUtils.deleteDirectory(new File(mobotex, "offlineMap552-gh"));
        GetDirectionsActivity activity = start(splashIntent()).get();
        View downloadBar = activity.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
        assertEquals(View.VISIBLE, downloadBar.getVisibility());
        assertEquals(View.GONE, activity.mapFragment.mapView.getVisibility());
        // Routing is tried before the download to show that without the map it only raises the
        // toast and does not fail.
        activity.drawRoute("car", 55.7440, 37.6060, 55.7560, 37.6220);
        assertEquals("Routes are found on the offline map. Download it first.", ShadowToast.getTextOfLatestToast());

        TextView button = activity.findViewById(R.id.map_osm_fragment_vector_download);
        click(button);
        // As soon as the download starts, the same button becomes its cancel control with a
        // progress of 0%.
        assertEquals("Cancel (0%)", button.getText().toString());
        HostHelper.completeDownloads();
        // Robolectric does not run a started service by itself, so the UnZipService intent the
        // download queued is taken from the application's shadow and run as one command (flags 0,
        // start id 1).
        Robolectric.buildService(UnZipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Lets the main-thread callbacks posted after unzipping run, so the bar and map visibility
        // are switched before they are asserted.
        idle();
        assertEquals(View.GONE, downloadBar.getVisibility());
        assertEquals(View.VISIBLE, activity.mapFragment.mapView.getVisibility());
        assertTrue(new File(mobotex, "offlineMap552-gh/offlineMap552.map").isFile());
        // The graph loads in the background after the map appears, so readiness is waited on
        // rather than asserted.
        await(() -> activity.mapFragment.isHopperReady());
    }

    /**
     * An offline map file left cut short opens the screen without its tiles; without a stored map
     * size a route is drawn and the routing panel's delete icon clears it.
     */
    @Test
    public void damagedMapOrNoMapSizeStillOpensAndRoutes() throws Exception {
        File map = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap552-gh/offlineMap552.map");
        byte[] bytes = FileUtils.readFileToByteArray(map);
        // Keeps only the first half of the map file's bytes; a file of 1000 bytes would be cut to
        // 500, leaving a map that cannot be read in full.
        FileUtils.writeByteArrayToFile(map, java.util.Arrays.copyOf(bytes, bytes.length / 2));
        GetDirectionsActivity activity = start(splashIntent()).get();
        // No TileRendererLayer on the map means the screen skipped drawing the cut map rather than
        // failing to open.
        for (org.mapsforge.map.layer.Layer layer : activity.mapFragment.mapView.getLayerManager().getLayers())
            assertFalse(layer instanceof org.mapsforge.map.layer.renderer.TileRendererLayer);

        // The full map is unzipped again before the second start, so only the missing size
        // preference differs.
        unzipMap();
        // A blank offline_map_file_size_v3 means the screen has no stored map size to compare the
        // file against.
        new MyPreferencesManager(app).saveStringPreferences("offline_map_file_size_v3", "");
        GetDirectionsActivity again = start(splashIntent()).get();
        await(() -> again.mapFragment.isHopperReady());
        again.drawRoute("car", 55.7440, 37.6060, 55.7560, 37.6220);
        // Routing finishes in the background, so the single route response is waited on before the
        // delete icon is pressed.
        await(() -> again.mapFragment.routeResponses.size() == 1);
        click(again.findViewById(R.id.map_osm_fragment_vector_routing_delete_icon));
        assertEquals(0, again.mapFragment.routeResponses.size());
    }

    /**
     * A query typed while a search runs waits for it, then runs.
     */
    @Test
    public void queryTypedDuringASearchRunsAfterIt() throws Exception {
        GetDirectionsActivity activity = start(splashIntent()).get();
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        idle();
        // Opening the search box can start a search of its own; waiting for it to end makes
        // "museum" the search that is running when "pond" is typed.
        await(() -> !activity.searchHelper.isSearchInProgress);
        activity.toolbarSearch.toolbarSearchView.setText("museum");
        activity.toolbarSearch.toolbarSearchView.setText("pond");
        // The second query is parked in pendingQuery instead of starting a second search at the
        // same time.
        assertEquals("pond", activity.pendingQuery);
        // Both conditions are needed: the parked query must have run and been cleared, not merely
        // the first search have ended.
        await(() -> !activity.searchHelper.isSearchInProgress && activity.pendingQuery == null);
        // Only the parked query's result is left in the container, so the earlier "museum" results
        // have been replaced.
        assertEquals("Swan Pond", texts(activity.findViewById(R.id.easy_map_search_results_container)));
    }

    /**
     * Routing waits for the purchase where the offline map is sold (a paid map, the city's
     * language not the device's); a free map, or a purchase the store knows of, lets it through.
     */
    @Test
    public void offlineMapGateLetsOnlyAFreeOrBoughtMapRoute() throws Exception {
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        OfflineMapHelper gate = new OfflineMapHelper();
        // The gate is shown only when the map is marked paid and the city's default language, here
        // ru, differs from the device's; setting the flag back to "0" lifts it.
        preferences.saveStringPreferences("is_offline_map_paid", "1");
        preferences.saveStringPreferences("start_default_language", "ru");
        assertTrue(gate.shouldShowOfflineAlert(app, preferences));
        preferences.saveStringPreferences("is_offline_map_paid", "0");
        assertFalse(gate.shouldShowOfflineAlert(app, preferences));

        preferences.saveStringPreferences("is_offline_map_paid", "1");
        // The store bound here reports a purchase of Settings.MAP_SKU, but that answer only
        // reaches the gate after its first check.
        HostHelper.bindBilling().addPurchase(Settings.MAP_SKU);
        // the first answer comes before the store's; the gate's own check of the store counts next
        assertTrue(gate.shouldShowOfflineAlert(app, preferences));
        // The gate's check of the store records access by writing offline_map_access = 1, and that
        // stored value is what the next call reads.
        await(() -> preferences.loadIntPreferences("offline_map_access") == 1);
        assertFalse(gate.shouldShowOfflineAlert(app, preferences));
    }

    /**
     * Gives the message of the most recently shown AlertDialog, used to read which field or
     * purchase prompt the screen raised.
     */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Picks in the directions drawer's picker (0 my location, 2 a favourite: the favourites list's
     * row with the text).
     */
    static void pick(GetDirectionsActivity activity, int button, int item, String favourite) {
        // Button 0 picks my location and ends there. For a favourite, the picker launches
        // FavoriteListActivity for a result. The list is then built, its matching row tapped, and
        // its result intent handed back to the map screen through receiveResult, as the system
        // would return it.
        click(activity.findViewById(button));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (favourite != null) {
            Intent request = started(FavoriteListActivity.class);
            FavoriteListActivity favourites = Robolectric.buildActivity(FavoriteListActivity.class, request).setup().get();
            row((ListView) favourites.findViewById(R.id.map_listView), favourite).performClick();
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(favourites).getResultIntent());
        }
    }

    /**
     * Go asks for an empty From, then an empty To; favourites picked for From and To are kept
     * across a restart, and the swap exchanges them.
     */
    @Test
    public void directionsAskForEmptyFieldsKeepPicksAndSwap() throws Exception {
        // The controller is kept so the first screen can be fully destroyed before the restart;
        // the kept picks must then come from storage, not from the live activity.
        org.robolectric.android.controller.ActivityController<GetDirectionsActivity> screen = start(splashIntent());
        GetDirectionsActivity activity = screen.get();
        click(activity.findViewById(R.id.map_activity_switch_list));
        // Two museums are made favourites first so that the picker's favourites list has rows to
        // choose from.
        click(row(activity.listView, "Sights"));
        click(row(activity.listView, "Museums"));
        click(row(activity.listView, "Town History Museum").findViewById(R.id.contacts_listview_favorite_button));
        click(row(activity.listView, "River Museum").findViewById(R.id.contacts_listview_favorite_button));
        // With both fields empty, Go names From first; To is only asked for once From is filled.
        click(activity.findViewById(R.id.get_directions_drawer_generate));
        assertEquals("\"From\" - this field is required", dialogMessage());
        pick(activity, R.id.get_directions_drawer_from, 2, "Town History Museum");
        click(activity.findViewById(R.id.get_directions_drawer_generate));
        assertEquals("\"To\" - this field is required", dialogMessage());
        pick(activity, R.id.get_directions_drawer_to, 2, "River Museum");

        screen.pause().stop().destroy();
        GetDirectionsActivity restarted = start(splashIntent()).get();
        TextView from = restarted.findViewById(R.id.get_directions_drawer_from);
        TextView to = restarted.findViewById(R.id.get_directions_drawer_to);
        assertEquals("Town History Museum", from.getText().toString());
        assertEquals("River Museum", to.getText().toString());
        // The change button swaps the two fields' texts in place, which the reversed assertions
        // check.
        click(restarted.findViewById(R.id.get_directions_drawer_change));
        assertEquals("River Museum", from.getText().toString());
        assertEquals("Town History Museum", to.getText().toString());
    }

    /**
     * A place GraphHopper cannot reach (by car, the one-way lane off the streets in the map's
     * north-west corner) gives "route not found" and draws nothing.
     */
    @Test
    public void unreachablePlaceGivesRouteNotFound() throws Exception {
        GetDirectionsActivity activity = start(splashIntent()).get();
        await(() -> activity.mapFragment.isHopperReady());
        // The destination 55.7590, 37.5970 is the lane the Javadoc describes; the start is the
        // city centre.
        activity.drawRoute("car", 55.75, 37.62, 55.7590, 37.5970);
        // The route search ends in the background, so its toast is awaited; no response and a
        // hidden routing panel then show nothing was drawn.
        await(() -> "No route found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.mapFragment.routeResponses.size());
        assertEquals(View.GONE, activity.findViewById(R.id.map_osm_fragment_vector_routing_info).getVisibility());
    }

    /**
     * Where the offline map is sold and not bought (the device speaks German, the city's default
     * language is English), Go offers the purchase and draws nothing; its Buy starts the purchase,
     * which the store refuses unpaid; once bought, Go routes.
     */
    @Test
    @Config(qualifiers = "de")
    public void unpaidOfflineMapOffersThePurchaseInsteadOfTheRoute() throws Exception {
        // The store is bound before the screen starts so that the gate and the billing screen talk
        // to it from the first check; it holds no purchase yet.
        stubs.billing.BillingService store = HostHelper.bindBilling();
        GetDirectionsActivity activity = start(splashIntent()).get();
        await(() -> activity.mapFragment.isHopperReady());
        // Both ends are set to my location (item 0), so no favourite or search is needed to reach
        // Go.
        pick(activity, R.id.get_directions_drawer_from, 0, null);
        pick(activity, R.id.get_directions_drawer_to, 0, null);
        click(activity.findViewById(R.id.get_directions_drawer_generate));
        assertEquals(app.getString(R.string.click_buy), dialogMessage());
        // The pause and idle give any route work Go might have started time to finish, so the
        // empty response list shows nothing was drawn rather than not yet drawn.
        Thread.sleep(500);
        idle();
        assertEquals(0, activity.mapFragment.routeResponses.size());
        assertEquals(View.GONE, activity.findViewById(R.id.map_osm_fragment_vector_routing_info).getVisibility());

        // The dialog's Buy launches BillingActivity with from set to routing, which tells the
        // purchase where it began.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent purchase = started(BillingActivity.class);
        assertEquals("routing", purchase.getStringExtra("from"));
        Robolectric.buildActivity(BillingActivity.class, purchase).setup();
        // With no purchase in the store, confirming the billing screen's dialog leaves
        // offline_map_access at 0, so Go still raises the purchase prompt.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, new MyPreferencesManager(app).loadIntPreferences("offline_map_access"));
        click(activity.findViewById(R.id.get_directions_drawer_generate));
        assertEquals(app.getString(R.string.click_buy), dialogMessage());

        store.addPurchase(Settings.MAP_SKU);
        // A second run of the billing screen from the same intent finds the added purchase and
        // grants access; after that, Go routes.
        Robolectric.buildActivity(BillingActivity.class, purchase).setup();
        await(() -> new MyPreferencesManager(app).loadIntPreferences("offline_map_access") == 1);
        click(activity.findViewById(R.id.get_directions_drawer_generate));
        await(() -> activity.mapFragment.routeResponses.size() == 1);
    }
}
