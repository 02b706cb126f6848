/*
 * Robolectric tests of SearchActivity's three tabs: points of interest, address and coordinates.
 * setUp installs the city database, saves tip_tab_key_search, starts the server, grants
 * permissions and sets the device location, so searches can run and be sorted by distance. start
 * builds the activity with or without master_type. With routing the pick is returned as a result,
 * which assertResult checks; without it the pick starts GetDirectionsActivity. Results come from
 * background work, so tests wait with await or MapScreen.await for the list to show a given
 * adapter class, and userPoints reads back what UserTable stored.
 */
package com.beldario.appid552.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.MyPreferencesManager;

import java.util.HashMap;

import org.mapsforge.core.model.LatLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The search screen as the directions drawer's From/To pickers open it (master_type "routing"),
 * with the city database installed and the device at the Town History Museum.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MapScreen.installDatabase();
        new MyPreferencesManager(app).saveIntPreferences("tip_tab_key_search", 1);
        HostHelper.startServer();
        HostHelper.grantPermissions();
        // The device is placed at the Town History Museum's coordinates, the origin for
        // nearest-first order.
        HostHelper.giveLocation(55.7523, 37.6272);
    }

    SearchActivity start(String masterType) {
        Intent intent = new Intent(app, SearchActivity.class);
        // A null masterType leaves the extra out, as when the left menu opens the screen.
        if (masterType != null)
            intent.putExtra("master_type", masterType);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    static void tab(SearchActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        // Idling runs what the tab click posted, so the tab's views are showing before anything is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the background work (AsyncTasks, the server stand-in) has made
     * the list show the adapter of that class.
     */
    static ListAdapter await(final ListView list, final Class<?> adapterClass) throws Exception {
        MapScreen.await(() -> adapterClass.isInstance(list.getAdapter()));
        return list.getAdapter();
    }

    static String title(ListAdapter adapter, int position, int titleId) {
        // getView with a null convert view and a null parent builds a fresh row, so rows beyond
        // the screen can be read without a layout pass.
        return ((TextView) adapter.getView(position, null, null).findViewById(titleId)).getText().toString();
    }

    static void pick(ListAdapter adapter, int position) {
        // Works because the adapter sets the click listener on the row view itself, so clicking a
        // freshly built row acts like a tap on the list.
        adapter.getView(position, null, null).performClick();
    }

    static void assertResult(Activity activity, double latitude, double longitude, String name) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Missing extras default to 0. The 1e-9 delta allows for the double comparison.
        assertEquals(latitude, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(longitude, result.getDoubleExtra("longitude", 0), 1e-9);
        // name may be expected as null, as it is for a coordinates pick.
        assertEquals(name, result.getStringExtra("name"));
    }

    SparseArray<HashMap<String, String>> userPoints() {
        UserTable userTable = new UserTable(app);
        SparseArray<HashMap<String, String>> rows = userTable.select(new String[]{"name", "address", "latitude",
                "longitude", "user_point"}, "_id DESC");
        // Rows come ordered by _id descending, so index 0 is the newest. The database is closed
        // before the rows are returned.
        userTable.closeDatabase();
        return rows;
    }

    /**
     * setText fires the box's text watcher, which starts a search, so each call here is a separate
     * search.
     */
    static void type(SearchActivity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    // J7: a name finds the city's points nearest first; the point picked goes back to the drawer.
    @Test
    public void poiSearchReturnsNearestPointFound() throws Exception {
        SearchActivity activity = start("routing");
        ListView list = (ListView) activity.findViewById(R.id.search_poi_listview);
        await(list, SearchPoiAdapter.class);

        type(activity, R.id.search_poi_edit_text, "museum");
        // Waits for exactly two hits so that a list left over from an earlier, shorter text is not
        // read.
        MapScreen.await(() -> list.getAdapter() instanceof SearchPoiAdapter && list.getAdapter().getCount() == 2);
        assertEquals("Town History Museum", title(list.getAdapter(), 0, R.id.search_poi_title));
        assertEquals("River Museum", title(list.getAdapter(), 1, R.id.search_poi_title));

        // The screen is given GetDirectionsActivity as its caller, as in a start for result from
        // the map.
        shadowOf(activity).setCallingActivity(new ComponentName(app, GetDirectionsActivity.class));
        pick(list.getAdapter(), 0);
        assertResult(activity, 55.7523, 37.6272, "Town History Museum");
        // Returning the result must not also start the map.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Opened from the left menu, no screen waits for the pick: the point picked opens the map on it.
    @Test
    public void aPickOutsideThePickersOpensTheMapOnIt() throws Exception {
        SearchActivity activity = start(null);
        ListView list = (ListView) activity.findViewById(R.id.search_poi_listview);
        type(activity, R.id.search_poi_edit_text, "mill");
        MapScreen.await(() -> list.getAdapter() instanceof SearchPoiAdapter && list.getAdapter().getCount() == 1);
        pick(list.getAdapter(), 0);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetDirectionsActivity.class.getName(), opened.getComponent().getClassName());
        GetDirectionsActivity map = Robolectric.buildActivity(GetDirectionsActivity.class, opened).setup().get();
        // The opened map holds one marker for the picked point and is centred on its coordinates.
        assertEquals(1, map.markers.size());
        assertEquals("Mill House Restaurant", map.markers.get(0).get("name"));
        assertEquals(new LatLong(55.7462, 37.6064), map.mapFragment.mapView.getModel().mapViewPosition.getCenter());
    }

    // Searches typed quickly overlap: one ending after a later one, or after the box was emptied,
    // does not replace the list.
    @Test
    public void anOlderSearchEndingLastDoesNotReplaceTheList() throws Exception {
        SearchActivity activity = start(null);
        ListView list = (ListView) activity.findViewById(R.id.search_poi_listview);
        java.util.ArrayList<Runnable> searches = new java.util.ArrayList<>();
        // overrideExecutor collects every background task instead of running it, so the test
        // decides the order in which searches finish. searches 0, 1 and 2 are the tasks for c, caf
        // and cafe, in typing order.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(searches::add);
        type(activity, R.id.search_poi_edit_text, "c");
        type(activity, R.id.search_poi_edit_text, "caf");
        // The caf search finishes first and the c search after it. The list must keep caf's 3
        // results rather than the older c results.
        searches.get(1).run();
        searches.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        type(activity, R.id.search_poi_edit_text, "cafe");
        type(activity, R.id.search_poi_edit_text, "");
        // The cafe search ends after the box was emptied, and the list must stay on the categories
        // that an empty box shows.
        searches.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter() instanceof SearchPoiCategoriesAdapter);
    }

    // J8: an address found by the geocoder (Bing by default) goes back and is kept as a user point.
    @Test
    public void addressSearchReturnsGeocodedAddressAndSavesIt() throws Exception {
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_address);
        ListView list = (ListView) activity.findViewById(R.id.search_address_listview);

        type(activity, R.id.search_address_edit_text, "60 Market Street");
        ListAdapter found = await(list, SearchByAddressAdapter.class);
        assertEquals("Market Street, Mobotown", title(found, 0, R.id.search_by_address_adapter_title));

        // Picking also stores the typed text as name and the geocoded title as address, with
        // user_point 1.
        pick(found, 0);
        assertResult(activity, 55.748, 37.618, "Market Street, Mobotown");
        HashMap<String, String> saved = userPoints().get(0);
        assertEquals("60 Market Street", saved.get("name"));
        assertEquals("Market Street, Mobotown", saved.get("address"));
        assertEquals("1", saved.get("user_point"));
    }

    // J9: the four fields give a point that is kept as a user point and goes back.
    @Test
    public void coordinatesSearchReturnsAndSavesPoint() throws Exception {
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_coordinates);
        // Each coordinate is split into a whole part and its decimals: 55 and 7489 give 55.7489,
        // and 37 and 6085 give 37.6085.
        type(activity, R.id.search_coordinates_latitude_start1, "55");
        type(activity, R.id.search_coordinates_latitude_end1, "7489");
        type(activity, R.id.search_coordinates_longitude_start1, "37");
        type(activity, R.id.search_coordinates_longitude_end1, "6085");

        activity.findViewById(R.id.search_coordinates_search).performClick();

        // The coordinates pick returns no name, while the stored user point is named by the two
        // numbers joined with a comma and a space.
        assertResult(activity, 55.7489, 37.6085, null);
        assertEquals("55.7489, 37.6085", userPoints().get(0).get("name"));
    }

    // Opened from the left menu (no master_type): an empty box lists the categories, a name also
    // finds the matching categories first, and a category opens the map on it.
    @Test
    public void poiSearchOutsideRoutingListsAndOpensCategories() throws Exception {
        SearchActivity activity = start(null);
        ListView list = (ListView) activity.findViewById(R.id.search_poi_listview);
        ListAdapter categories = await(list, SearchPoiCategoriesAdapter.class);
        assertEquals(9, categories.getCount());
        assertEquals("Cafes", title(categories, 0, R.id.search_poi_categories_item_title));

        type(activity, R.id.search_poi_edit_text, "caf");
        ListAdapter found = await(list, SearchPoiAdapter.class);
        // With text, matching categories come first: the Cafes category, then the points Cafe
        // Blini and Harbour Cafe.
        assertEquals(3, found.getCount());
        assertEquals("Cafes", title(found, 0, R.id.search_poi_title));
        assertEquals("Cafe Blini", title(found, 1, R.id.search_poi_title));
        assertEquals("Harbour Cafe", title(found, 2, R.id.search_poi_title));

        pick(found, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.beldario.appid552.activities.GetDirectionsActivity", opened.getComponent().getClassName());
        assertEquals("21", opened.getStringExtra("map_id"));
        // Opening a category starts the map without finishing the search screen.
        assertFalse(activity.isFinishing());
    }

    // Without the map list table the main menu's map rows are the categories; one without a title
    // opens the map on its category too.
    @Test
    public void menuCategoryWithoutATitleOpens() throws Exception {
        // Dropping map_list makes the screen fall back on the main menu's map rows, shown by
        // SearchPoiCategoriesAdapterOld. Blanking the title of button 13 checks that a row without
        // a title still opens, with its button_id as map_id.
        MapScreen.changeDatabase("DROP TABLE map_list",
                "UPDATE main_menu SET title=NULL WHERE button_id=13");
        SearchActivity activity = start(null);
        pick(await((ListView) activity.findViewById(R.id.search_poi_listview), SearchPoiCategoriesAdapterOld.class), 0);
        assertEquals("13", shadowOf(activity).getNextStartedActivity().getStringExtra("map_id"));
    }

    // With start language "ru" and an English device the geocoder asked is Yandex.
    @Test
    public void addressSearchAsksYandexForRussianDefault() throws Exception {
        // With start_default_language ru the returned name puts the city before the street,
        // Mobotown, Market Street, unlike the default order Market Street, Mobotown.
        new MyPreferencesManager(app).saveStringPreferences("start_default_language", "ru");
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_address);
        ListView list = (ListView) activity.findViewById(R.id.search_address_listview);

        type(activity, R.id.search_address_edit_text, "60 Market Street");
        ListAdapter found = await(list, SearchByAddressAdapter.class);

        pick(found, 0);
        assertResult(activity, 55.748, 37.618, "Mobotown, Market Street");
    }

    // Without a network, or with a text shorter than seven characters, the city database's
    // addresses are searched word by word instead of the geocoder.
    @Test
    public void addressSearchUsesCityDatabaseOfflineOrForShortText() throws Exception {
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_address);
        ListView list = (ListView) activity.findViewById(R.id.search_address_listview);

        // 27 har has six characters, fewer than seven, so the city database is searched even
        // online, and word prefixes match 27 Harbour Road.
        type(activity, R.id.search_address_edit_text, "27 har");
        ListAdapter found = await(list, SearchAddressOwnTableAdapter.class);
        assertEquals(1, found.getCount());
        assertEquals("27 Harbour Road", title(found, 0, R.id.search_by_address_adapter_title));

        // With no active network even a long text uses the city database. Words may come in any
        // order, so street church 58 finds 58 Church Street.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(activity, R.id.search_address_edit_text, "street church 58");
        MapScreen.await(() -> list.getAdapter() instanceof SearchAddressOwnTableAdapter && list.getAdapter().getCount() == 1
                && title(list.getAdapter(), 0, R.id.search_by_address_adapter_title).equals("58 Church Street"));

        pick(list.getAdapter(), 0);
        assertResult(activity, 55.7536, 37.6217, "58 Church Street");
    }

    // An address of the city database found without its text goes back by its place alone.
    @Test
    public void addressWithoutItsTextIsPicked() throws Exception {
        // The inserted address row has coordinates and msa_search but no address text. founta
        // matches fountain square by prefix, and the pick returns a null name.
        MapScreen.changeDatabase("INSERT INTO addresses_fts (latitude, longitude, msa_search) VALUES (55.7501, 37.6201, 'fountain square')");
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_address);
        type(activity, R.id.search_address_edit_text, "founta");
        pick(await((ListView) activity.findViewById(R.id.search_address_listview), SearchAddressOwnTableAdapter.class), 0);
        assertResult(activity, 55.7501, 37.6201, null);
    }

    // A city database without address tables: the points' addresses are searched, and the result
    // goes back as doubles with the point's name.
    @Test
    public void addressSearchWithoutAddressTablesFindsPoints() throws Exception {
        // With addresses_fts and addresses dropped and no network, the points' addresses are
        // searched through SearchAddressOfflineAdapter.
        MapScreen.changeDatabase("DROP TABLE addresses_fts",
                "DROP TABLE addresses");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_address);
        ListView list = (ListView) activity.findViewById(R.id.search_address_listview);

        type(activity, R.id.search_address_edit_text, "Central Avenue");
        ListAdapter found = await(list, SearchAddressOfflineAdapter.class);
        assertEquals(3, found.getCount());
        assertEquals("63 Central Avenue", title(found, 0, R.id.search_by_address_adapter_title));

        pick(found, 0);
        // The pick returns the point's own name and coordinates rather than the address text.
        assertResult(activity, 55.7523, 37.6272, "Town History Museum");
    }

    // An empty box lists the addresses picked before, newest first; one of them goes back as picked.
    @Test
    public void emptyAddressBoxListsPickedAddresses() throws Exception {
        // Two picks from the city database fill the history: 27 Harbour Road first, then 14 Mill
        // Road.
        for (String address : new String[]{"27 har", "14 mil"}) {
            SearchActivity activity = start("routing");
            tab(activity, R.id.search_switch_to_address);
            type(activity, R.id.search_address_edit_text, address);
            pick(await((ListView) activity.findViewById(R.id.search_address_listview), SearchAddressOwnTableAdapter.class), 0);
        }
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_address);
        ListView list = (ListView) activity.findViewById(R.id.search_address_listview);
        // A non-empty search comes first so that emptying the box afterwards is a change, which
        // brings up the history.
        type(activity, R.id.search_address_edit_text, "58 mil");
        await(list, SearchAddressOwnTableAdapter.class);

        type(activity, R.id.search_address_edit_text, "");
        ListAdapter history = await(list, SearchByAddressHistoryAdapter.class);
        assertEquals(2, history.getCount());
        // Newest first: 14 Mill Road, picked last, is at index 0.
        assertEquals("14 Mill Road", title(history, 0, R.id.search_by_address_adapter_title));
        assertEquals("27 Harbour Road", title(history, 1, R.id.search_by_address_adapter_title));

        pick(history, 1);
        // Picking a history row returns the place and address that were stored with it.
        assertResult(activity, 55.7474, 37.6303, "27 Harbour Road");
    }

    // Two empty latitude fields are no number: the search is refused and nothing goes back.
    @Test
    public void coordinatesSearchRefusesEmptyLatitude() throws Exception {
        SearchActivity activity = start("routing");
        tab(activity, R.id.search_switch_to_coordinates);
        // Only the longitude fields are filled, so the empty latitude must be refused.
        type(activity, R.id.search_coordinates_longitude_start1, "37");
        type(activity, R.id.search_coordinates_longitude_end1, "6085");

        activity.findViewById(R.id.search_coordinates_search).performClick();

        assertEquals("Invalid latitude", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        // Nothing is stored as a user point either.
        assertEquals(0, userPoints().size());
    }
}
