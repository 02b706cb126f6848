/*
 * Covers the other-cities features: the relations file that BinderService fetches, the grouped
 * list in RegionBindActivity, the list of cities opened before, the flat list in BindActivity, and
 * the map's row for a city whose box holds the visible place. setUp starts the local server that
 * answers relations requests and makes async tasks run at once, so most screens are filled after
 * one main-looper idle. The five cities come back in the same order throughout, with Northfield
 * carrying id 553. Picking any city starts the store page of that city's own app id rather than
 * switching this app.
 */
package com.beldario.appid552.binder_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * J21: the other cities, from the relations server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherCitiesTest {
    /**
     * BindActivity receives this URL as its "url" extra.
     */
    static final String RELATIONS_URL = "http://mt.relations.example" + Settings.APP_RELATIONS + "?lang=en";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostHelper.startServer();
        // downloads run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds each row with getView and reads its standard text view, so the result is what a user
     * sees, in adapter order.
     */
    static List<String> texts(ListAdapter adapter, ViewGroup parent) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((TextView) adapter.getView(i, null, parent).findViewById(R.id.standart_listview_item_text)).getText().toString());
        return texts;
    }

    /**
     * This build may not change its app id (Settings.isUserCanChangeId): a picked city opens its
     * own app's store page, and this app stays on its city.
     */
    @Test
    public void citiesListedByGroupAndAPickedCityOpensItsOwnApp() {
        RegionBindActivity regions = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        idle();
        ExpandableListView cities = regions.findViewById(R.id.region_bind_cities);
        ExpandableListAdapter adapter = cities.getExpandableListAdapter();
        // Two groups, each holding the cities listed below it in order.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Silver Valley", groupName(adapter, 0, cities));
        assertEquals("Highlands", groupName(adapter, 1, cities));
        assertEquals(Arrays.asList("Mobotown", "Northfield", "Eastport"), childNames(adapter, 0, cities));
        assertEquals(Arrays.asList("Hillford", "Stonebridge"), childNames(adapter, 1, cities));

        cities.expandGroup(0);
        // With group 0 expanded, flat position 0 is the group row and 1 is Mobotown, so 2 is
        // Northfield.
        cities.performItemClick(null, 2, 0); // Northfield, under its group's row
        assertEquals("market://details?id=com.beldario.appid553", shadowOf(regions).getNextStartedActivity().getDataString());
        // APP_ID stays empty: this build only opened the other app's store page and switched
        // nothing.
        assertEquals("", new MyPreferencesManager(app).loadStringPreferences("APP_ID"));
    }

    static String groupName(ExpandableListAdapter adapter, int group, ViewGroup parent) {
        return ((TextView) adapter.getGroupView(group, false, null, parent).findViewById(R.id.standart_listview_item_text)).getText().toString();
    }

    static List<String> childNames(ExpandableListAdapter adapter, int group, ViewGroup parent) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++)
            names.add(((TextView) adapter.getChildView(group, i, false, null, parent).findViewById(R.id.standart_listview_item_text)).getText().toString());
        return names;
    }

    @Test
    public void outsideTheOfflineMapTheMapShowsTheCityWhoseBoxHoldsThePlace() throws Exception {
        // Puts the offline map in place so the map screen can tell whether a point lies inside it.
        MapScreen.installCity();
        // the relations file, as the start's BinderService fetches it from the relations server
        Robolectric.buildIntentService(BinderService.class, new Intent()).create().handleIntent();
        // The service ran on the test thread, but the file may be written later, so the test waits
        // on its length.
        File file = new File(app.getFilesDir(), "relations.json");
        MapScreen.await(() -> file.length() > 0);
        JSONArray relations = new JSONArray(FileUtils.readFileToString(file));
        // Five entries, the same cities the lists show; the second is Northfield, with id 553.
        assertEquals(5, relations.length());
        assertEquals("Mobotown", relations.getJSONObject(0).getString("name"));
        assertEquals("553", relations.getJSONObject(1).getString("id"));

        GetDirectionsActivity map = MapScreen.start(MapScreen.splashIntent()).get();
        ViewGroup container = map.findViewById(R.id.map_osm_fragment_vector_relation_container);
        // the map moved north of the town, inside Northfield's box (again while the check of the
        // last position still runs, as a hand moving the map does)
        LatLong north = new LatLong(55.775, 37.62);
        // The center is set again on every poll because the map's check of its last position may
        // still be running and could undo a single move. The loop ends when exactly one relation
        // row is visible.
        MapScreen.await(() -> {
            map.mapFragment.mapView.getModel().mapViewPosition.setCenter(north);
            return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1;
        });
        View row = container.getChildAt(0);
        assertEquals("Northfield", ((TextView) row.findViewById(R.id.offline_map_relation_name)).getText().toString());
        row.findViewById(R.id.offline_map_relation_button).performClick();
        // The row's button opens the store page for Northfield's app, id 553.
        assertEquals("market://details?id=com.beldario.appid553", shadowOf(map).getNextStartedActivity().getDataString());

        // back inside the offline map the row goes
        MapScreen.await(() -> {
            map.mapFragment.mapView.getModel().mapViewPosition.setCenter(new LatLong(55.75, 37.62));
            // A center back inside the offline map hides the container.
            return container.getVisibility() == View.GONE;
        });
    }

    /**
     * The start's BinderService: an error answer is not kept, so the next start fetches the list;
     * a list it cannot write is reported in a toast.
     */
    @Test
    public void binderServiceKeepsNoErrorAnswerAndToastsAFailedWrite() throws Exception {
        // Counted down once the failing server has sent its 500, so the test knows the request was
        // answered.
        CountDownLatch answered = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            answered.countDown();
        });
        failing.start();
        // Pooled connections could still reach the previous server; evicting them makes the next
        // request open a new one to the port set next.
        ConnectionPool.getDefault().evictAll();
        // Points the HTTP proxy port at the failing server so the service's request lands there.
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        try {
            Robolectric.buildIntentService(BinderService.class, new Intent()).create().handleIntent();
            assertTrue(answered.await(20, TimeUnit.SECONDS));
            // Gives the service time to finish with the error answer after the latch fires and
            // before the normal server returns.
            Thread.sleep(500);
        } finally {
            failing.stop(0);
            // Stops the failing server and restarts the normal one even if the wait fails, so the
            // later requests get the five-city list.
            HostHelper.startServer();
        }
        File file = new File(app.getFilesDir(), "relations.json");
        Robolectric.buildIntentService(BinderService.class, new Intent()).create().handleIntent();
        MapScreen.await(() -> file.length() > 0);
        // The second run fetches again and writes all five cities, showing the error answer was
        // not kept.
        assertEquals(5, new JSONArray(FileUtils.readFileToString(file)).length());

        // the files folder unusable (a file in its place)
        File files = app.getFilesDir();
        FileUtils.deleteDirectory(files);
        // With a plain file in place of the files directory, every write under it fails, and the
        // service reports this in the toast awaited below.
        assertTrue(files.createNewFile());
        Robolectric.buildIntentService(BinderService.class, new Intent()).create().handleIntent();
        MapScreen.await(() -> "Can't write to files directory".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The cities opened before, as BindHelper.openRegion keeps them in a build that may change
     * its app id: listed by name; a tap opens the city's own app here too.
     */
    @Test
    public void citiesOpenedBeforeAreListedAndOpenAgain() throws Exception {
        RegionBindActivity regions = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        // Recording two cities through openRegion means a newly built screen lists them.
        regions.bindHelper.openRegion(regions, regions.myPreferencesManager, "553", "Northfield", BindTarget.BinderModule);
        regions.bindHelper.openRegion(regions, regions.myPreferencesManager, "554", "Eastport", BindTarget.BinderModule);

        RegionBindActivity again = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        ListView opened = again.findViewById(R.id.region_bind_opened);
        List<String> names = texts(opened.getAdapter(), opened);
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("Northfield", "Eastport")));
        // Clicks by the name's index because the test does not rely on the order the names are
        // stored in.
        opened.performItemClick(null, names.indexOf("Eastport"), 0);
        assertEquals("market://details?id=com.beldario.appid554", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void bindScreenShowsTheDownloadedList() {
        // After one idle the downloaded list shows flat, in file order, without groups.
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, new Intent().putExtra("url", RELATIONS_URL)).setup().get();
        idle();
        ListView list = bind.findViewById(R.id.binder_list);
        assertEquals(Arrays.asList("Mobotown", "Northfield", "Eastport", "Hillford", "Stonebridge"), texts(list.getAdapter(), list));
    }
}
