/*
 * Covers the map screen's user journeys J3 to J12 on GetDirectionsActivity started from
 * splashIntent(). Each test gets a freshly installed city and a new activity, with the device at
 * 55.75, 37.62. Tests move between the list and the map with the switch buttons; both show the
 * same current category and markers, so a change made in one view is checked in the other. Small
 * helpers here wrap view lookups, the search box and UserTable queries, while taps, waits, pins
 * and row lookups come from MapScreen. Results are read both from views and from the user table's
 * stored rows.
 */
package com.beldario.appid552;

import static com.beldario.appid552.MapScreen.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.map_module.MyLocationOverlay;
import com.beldario.appid552.map_module.SearchActivity;
import com.beldario.appid552.map_module.contact_page.PointDetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen's jobs, on GetDirectionsActivity started as SplashActivity starts it, with the
 * city installed as the first run installs it and the device in the city centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    /**
     * Recreated in setUp for every test; the helpers below all read this instance.
     */
    GetDirectionsActivity activity;

    @Before
    public void setUp() throws Exception {
        installCity();
        // Started the same way the splash screen starts it, so launch extras and preferences match
        // a real start.
        activity = start(splashIntent()).get();
    }

    /**
     * Opens a category through the list: a root, then the category.
     */
    void openCategory(String root, String category) {
        // The list view holds the rows, so it is shown first; the helper leaves the list on
        // screen, so callers switch back to the map themselves.
        click(activity.findViewById(R.id.map_activity_switch_list));
        click(row(activity.listView, root));
        click(row(activity.listView, category));
    }

    /**
     * J3: the offline map around the city centre with the device position; a category's pins
     * (recommended, normal, then favourite) on it; moving the map redraws the pins in view.
     */
    @Test
    public void mapShowsTheCityWithThePinsAndTheDevice() throws Exception {
        MapView mapView = activity.mapFragment.mapView;
        // LatLong equality means the start position is exactly the city centre, not merely close
        // to it.
        assertEquals(new LatLong(55.75, 37.62), mapView.getModel().mapViewPosition.getCenter());
        // Counts the pixels of a settled frame by ARGB colour; more than 3000 pixels of each
        // colour shows the tiles were actually rendered, not just an empty view.
        Bitmap screen = awaitStableFrame(activity);
        Map<Integer, Integer> colours = new HashMap<>();
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                colours.merge(screen.getPixel(x, y), 1, Integer::sum);
        // OSMARENDER's park and river (map recipe)
        assertTrue("park drawn", colours.getOrDefault(0xFFC6F3A5, 0) > 3000);
        assertTrue("river drawn", colours.getOrDefault(0xFFB5D7EF, 0) > 3000);
        // The device overlay is found by type among the map's layers; if several were present the
        // last would be checked.
        MyLocationOverlay device = null;
        for (Layer layer : mapView.getLayerManager().getLayers())
            if (layer instanceof MyLocationOverlay)
                device = (MyLocationOverlay) layer;
        assertEquals(55.75, device.getLastLocation().getLatitude(), 1e-9);
        assertEquals(37.62, device.getLastLocation().getLongitude(), 1e-9);

        // Museums: the River Museum is recommended
        openCategory("Sights", "Museums");
        click(activity.findViewById(R.id.map_activity_switch_map));
        // Only the two museums are on the map, so the pins of other categories are cleared when
        // the category changes.
        assertEquals(2, pins(mapView).size());
        Marker river = pin(mapView, 55.747, 37.626);
        Marker history = pin(mapView, 55.7523, 37.6272);
        assertTrue(shows(river, R.drawable.icon_map_recommended));
        assertTrue(shows(history, R.drawable.normal_pin));
        // the Town History Museum made a favourite in the list
        click(activity.findViewById(R.id.map_activity_switch_list));
        click(row(activity.listView, "Town History Museum").findViewById(R.id.contacts_listview_favorite_button));
        click(activity.findViewById(R.id.map_activity_switch_map));
        // Making the point a favourite in the list changes its pin on the map once the map is
        // shown again.
        assertTrue(shows(pin(mapView, 55.7523, 37.6272), R.drawable.favorite_pin));

        // close to the River Museum only its pin is left
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 18, false);
        mapView.getModel().mapViewPosition.setCenter(new LatLong(55.747, 37.626));
        idle();
        assertEquals(1, pins(mapView).size());
        assertNotNull(pin(mapView, 55.747, 37.626));
    }

    /**
     * J4: the root categories, a root's categories, then a category's points sorted by distance
     * with their category name, distance and star; the up row goes back a level each time.
     */
    @Test
    public void listBrowsesTheCategoriesAndTheirPoints() {
        click(activity.findViewById(R.id.map_activity_switch_list));
        ListView list = activity.listView;
        // the up row is hidden at the roots
        assertEquals(Arrays.asList("", "Food and Drink", "Services", "Sights"), rows(list));
        click(row(list, "Sights"));
        assertEquals(Arrays.asList("Back to the categories", "Churches", "Landmarks", "Museums", "Parks"), rows(list));
        click(row(list, "Parks"));
        ArrayList<String> points = new ArrayList<>();
        // Only point rows contain " | Parks | ", which filters out the up row and keeps the
        // points' order.
        for (String row : rows(list))
            if (row.contains(" | Parks | "))
                points.add(row);
        assertEquals(Arrays.asList("Linden Park | Parks | 0.29 mi", "Swan Pond | Parks | 0.35 mi",
                "Riverside Gardens | Parks | 0.46 mi"), points);
        assertEquals(View.VISIBLE, row(list, "Linden Park").findViewById(R.id.contacts_listview_favorite_button).getVisibility());
        // The up action sits on the row's up_button_layout, not on the row itself, and each press
        // goes back one level: points to categories, then categories to roots.
        click(row(list, "Back to the categories").findViewById(R.id.up_button_layout));
        assertEquals(Arrays.asList("Back to the categories", "Churches", "Landmarks", "Museums", "Parks"), rows(list));
        click(row(list, "Back to the categories").findViewById(R.id.up_button_layout));
        assertEquals(Arrays.asList("", "Food and Drink", "Services", "Sights"), rows(list));

        // a recommended point heads the list, the others follow by distance
        changeDatabase("UPDATE markers SET recommended=1 WHERE name='Riverside Gardens'");
        click(row(list, "Sights"));
        click(row(list, "Parks"));
        points.clear();
        for (String row : rows(list))
            if (row.contains(" | Parks | "))
                points.add(row);
        assertEquals(Arrays.asList("Riverside Gardens | Parks | 0.46 mi", "Linden Park | Parks | 0.29 mi",
                "Swan Pond | Parks | 0.35 mi"), points);
    }

    /**
     * The info window is the parent of the item layout, and its visibility is what opening and
     * closing the window changes.
     */
    View infoWindow() {
        return (View) activity.findViewById(R.id.map_list_item_layout).getParent();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * J5: a tapped pin opens the info window with the point's name, coordinates, category and
     * icon; its star adds the favourite, and removes it after the confirm dialog; its route button
     * opens the directions drawer from my location to the point. The window of a point without a
     * server id, shown after it, opens no details page.
     */
    @Test
    public void tappedPinOpensItsInfoWindow() throws Exception {
        openCategory("Sights", "Museums");
        click(activity.findViewById(R.id.map_activity_switch_map));
        MapView mapView = activity.mapFragment.mapView;
        tapPin(mapView, pin(mapView, 55.7523, 37.6272));
        assertEquals(View.VISIBLE, infoWindow().getVisibility());
        assertEquals("Town History Museum", text(R.id.map_list_title));
        assertEquals("55.7523, 37.6272", text(R.id.map_list_address));
        assertEquals("Museums", text(R.id.map_list_type));
        final ImageView icon = (ImageView) activity.findViewById(R.id.map_list_icon);
        // The icon is loaded after the window opens, so its drawable is awaited rather than
        // checked at once.
        await(() -> icon.getDrawable() != null);

        click(activity.findViewById(R.id.map_list_favorite));
        // The star writes a favourite row for server id 1002 straight away and turns the pin into
        // a favourite pin; removal instead goes through a confirm dialog.
        assertEquals(1, favourites("1002"));
        assertTrue(shows(pin(mapView, 55.7523, 37.6272), R.drawable.favorite_pin));
        click(activity.findViewById(R.id.map_list_favorite));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, favourites("1002"));
        // Removing the favourite from the window also closes the window.
        assertEquals(View.GONE, infoWindow().getVisibility());

        tapPin(mapView, pin(mapView, 55.7523, 37.6272));
        click(activity.findViewById(R.id.map_list_routing));
        // Lets the drawer's opening finish before asking whether the right-hand drawer is open.
        settle(activity.getWindow().getDecorView());
        assertTrue(activity.mDrawer.isDrawerOpen(Gravity.RIGHT));
        assertEquals("My location", text(R.id.get_directions_drawer_from));
        assertEquals("Town History Museum", text(R.id.get_directions_drawer_to));

        // the window of a point without a server id, shown after the pin's, opens no details page
        HashMap<String, String> point = new HashMap<>();
        point.put("name", "Old Bridge");
        point.put("latitude", "55.75");
        point.put("longitude", "37.62");
        // The point map has a name and coordinates but no server_id, which is the case the next
        // tap checks.
        activity.showInfoWindow(point);
        // Earlier launches are cleared, so a null afterwards proves the tap itself started
        // nothing.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        click(activity.findViewById(R.id.map_list_item_layout));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /**
     * J5: a tap off the pins closes the window; only the last tapped pin looks selected; a pin and
     * its window keep the stored coordinates in full.
     */
    @Test
    public void aTapOffThePinsClosesTheWindowAndOnlyTheLastTappedPinLooksSelected() throws Exception {
        openCategory("Food and Drink", "Cafes");
        click(activity.findViewById(R.id.map_activity_switch_map));
        MapView mapView = activity.mapFragment.mapView;
        tapPin(mapView, pin(mapView, 55.753, 37.624));
        tapPin(mapView, pin(mapView, 55.7512, 37.6305));
        assertEquals("Harbour Cafe", text(R.id.map_list_title));
        // After two taps only the second pin shows the selected drawable; the first goes back to
        // its own look.
        assertFalse(shows(pin(mapView, 55.753, 37.624), R.drawable.selected_pin));
        assertTrue(shows(pin(mapView, 55.7512, 37.6305), R.drawable.selected_pin));
        // The touch lands at 55.7560, 37.6150, which has no pin, and that alone closes the window.
        touch(mapView, new LatLong(55.7560, 37.6150), 0, 50);
        assertEquals(View.GONE, infoWindow().getVisibility());

        // The list still shows the cafes, so two up presses return it to the roots before the next
        // category is opened.
        click(row(activity.listView, "Back to the categories").findViewById(R.id.up_button_layout));
        click(row(activity.listView, "Back to the categories").findViewById(R.id.up_button_layout));
        openCategory("Sights", "Parks");
        click(activity.findViewById(R.id.map_activity_switch_map));
        tapPin(mapView, pin(mapView, 55.7545, 37.61575));
        // The longitude 37.61575 has five decimals, and the window shows it unrounded.
        assertEquals("55.7545, 37.61575", text(R.id.map_list_address));
    }

    /**
     * The user table's favourite rows of the point.
     */
    int favourites(String serverId) {
        UserTable table = new UserTable(activity);
        // Counts matching rows rather than reading them, so a duplicate favourite row for the same
        // point would show up as 2.
        int count = table.select(new String[]{"id"}, "favorite=? AND server_id=?", new String[]{"1", serverId}).size();
        // The table is closed after every query so later reads by the screen or another check are
        // not left with an open handle.
        table.closeDatabase();
        return count;
    }

    /**
     * J11: a long press on the map saves a user point named by its coordinates and opens it.
     */
    @Test
    public void longPressSavesAUserPoint() throws Exception {
        MapView mapView = activity.mapFragment.mapView;
        // Long-pressing the current centre (55.75, 37.62) names the new point with four decimals:
        // "55.7500, 37.6200".
        longPress(mapView, mapView.getModel().mapViewPosition.getCenter());
        UserTable table = new UserTable(activity);
        SparseArray<HashMap<String, String>> points = table.select(new String[]{"name", "server_id"}, "user_point=?", new String[]{"1"});
        table.closeDatabase();
        assertEquals(1, points.size());
        assertEquals("55.7500, 37.6200", points.get(0).get("name"));
        // The new point becomes the screen's selected point, matched by the server_id stored with
        // it.
        assertEquals(points.get(0).get("server_id"), activity.selectedServerId);
        assertEquals(View.VISIBLE, infoWindow().getVisibility());
        assertEquals("55.7500, 37.6200", text(R.id.map_list_title));
        assertEquals(1, pins(mapView).size());
        click(activity.findViewById(R.id.map_activity_switch_list));
        // Switching to the list and back redraws the map, and the user point's pin survives that
        // redraw.
        click(activity.findViewById(R.id.map_activity_switch_map));
        assertEquals(1, pins(mapView).size());

        // its window opens its own details page
        click(activity.findViewById(R.id.map_list_item_layout));
        // The details page is built from the intent the window's tap launched; the fragment read
        // is the pager's current page.
        PointDetailsActivity details = Robolectric.buildActivity(PointDetailsActivity.class, started(PointDetailsActivity.class)).setup().get();
        View page = details.getRegisteredFragment(((ViewPager) details.findViewById(R.id.contact_page_pager)).getCurrentItem()).getView();
        assertEquals("55.7500, 37.6200", ((TextView) page.findViewById(R.id.contact_page_fragment_name)).getText().toString());
        // A user point has no phone, so its details page hides the phone row.
        assertEquals(View.GONE, page.findViewById(R.id.contact_page_fragment_phone).getVisibility());

        // deleted, its pin is gone
        click(activity.findViewById(R.id.map_list_favorite));
        click(activity.findViewById(R.id.map_list_favorite));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Once the deletion is confirmed, the user point and its pin are gone, leaving no pins on
        // the map.
        assertEquals(0, pins(mapView).size());
    }

    /**
     * J10: a list row's star adds the favourite and, after the confirm dialog, removes it; the
     * counter follows; the favourites menu shows only the favourites, or says there are none.
     */
    @Test
    public void favouritesAreAddedRemovedCountedAndListed() {
        openCategory("Sights", "Museums");
        ListView list = activity.listView;
        TextView counter = (TextView) activity.findViewById(R.id.circle_text);
        // The counter in the circle counts favourites and starts at "0" on a fresh install.
        assertEquals("0", counter.getText().toString());
        click(row(list, "Town History Museum").findViewById(R.id.contacts_listview_favorite_button));
        assertEquals("1", counter.getText().toString());
        assertEquals(1, favourites("1002"));

        shadowOf(activity).clickMenuItem(R.id.action_bar_favorites);
        idle();
        // The rows are joined into one string so a failed check prints what the favourites list
        // actually showed.
        String shown = String.join(" / ", rows(list));
        assertTrue(shown, shown.contains("Town History Museum"));
        assertFalse(shown, shown.contains("River Museum"));
        // The favourites menu also narrows the map's markers to the single favourite.
        assertEquals(1, activity.markers.size());

        click(row(list, "Town History Museum").findViewById(R.id.contacts_listview_favorite_button));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("0", counter.getText().toString());
        assertEquals(0, favourites("1002"));

        shadowOf(activity).clickMenuItem(R.id.action_bar_favorites);
        idle();
        // With no favourites left, the menu does not show an empty list; it raises this toast
        // instead.
        assertEquals("You have no favourites yet", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types the query into the toolbar's search box and returns the results once found.
     */
    String searchFor(String query) throws Exception {
        // Setting the text alone starts the search; the wait covers both the offline search and
        // the online one.
        activity.toolbarSearch.toolbarSearchView.setText(query);
        await(() -> !activity.searchHelper.isSearchInProgress);
        return texts(activity.findViewById(R.id.easy_map_search_results_container));
    }

    View result(String text) {
        LinearLayout results = (LinearLayout) activity.findViewById(R.id.easy_map_search_results_container);
        for (int i = 0; i < results.getChildCount(); i++)
            if (texts(results.getChildAt(i)).equals(text))
                return results.getChildAt(i);
        // Failing with the missing text names the expected result instead of leaving a null view
        // to fail later.
        throw new AssertionError("no result " + text);
    }

    /**
     * J6: the toolbar search finds categories, points by name, coordinates and addresses (offline
     * below 7 characters, online through the geocoder stand-in from 7); a result opens the
     * category or the point; the empty box shows the history.
     */
    @Test
    public void toolbarSearchFindsAndOpensResults() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        idle();
        assertFalse(activity.toolbarSearch.isSearchClosed);
        // "museum" has 6 characters, so it is searched offline, giving the category first and then
        // the points.
        assertEquals("Museums | River Museum | Town History Museum", searchFor("museum"));
        // A coordinate pair gives a result for the position itself and, being 14 characters long,
        // an address from the online lookup.
        assertEquals("55.7527,37.623 | Mobotown, Silver Valley", searchFor("55.7527 37.623"));
        assertTrue(searchFor("market").startsWith("Market Hall | 60 Market Street | 17 Market Street"));
        // "Market Street" has 13 characters, so only the online lookup's address is returned.
        assertEquals("Market Street, Mobotown", searchFor("Market Street"));

        searchFor("museum");
        click(result("Museums"));
        // Choosing a category result closes the search and opens that category, with its title and
        // two markers.
        assertTrue(activity.toolbarSearch.isSearchClosed);
        assertEquals("Museums", activity.getSupportActionBar().getTitle());
        assertEquals(2, activity.markers.size());

        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        idle();
        searchFor("river");
        click(result("River Museum"));
        // Choosing a point result narrows the markers to that one point, server id 1001.
        assertEquals(1, activity.markers.size());
        assertEquals("1001", activity.markers.get(0).get("server_id"));

        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        idle();
        await(() -> !activity.searchHelper.isSearchInProgress);
        // Reopening the box with no text shows the history, newest first: the point chosen last,
        // then the category.
        assertEquals("River Museum | Museums", texts(activity.findViewById(R.id.easy_map_search_results_container)));
    }

    /**
     * J12: in the directions drawer, From my location (picked) and To a point the search finds;
     * Go draws the route by car, then on foot, each with its length; the routing panel centres the
     * map on the route and its delete icon clears it.
     */
    @Test
    public void drawerRoutesByCarAndOnFoot() throws Exception {
        // Routing needs the loaded graph, so readiness is awaited before the drawer is used.
        await(() -> activity.mapFragment.isHopperReady());
        activity.mDrawer.openDrawer(Gravity.RIGHT);
        click(activity.findViewById(R.id.get_directions_drawer_from));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Picking my location (item 0) writes the device's coordinates into From.
        assertEquals("55.75, 37.62", text(R.id.get_directions_drawer_from));
        click(activity.findViewById(R.id.get_directions_drawer_to));
        // Item 1 launches SearchActivity for a result, which is built, searched and handed back
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent searchIntent = started(SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.search_poi_edit_text)).setText("linden park");
        ListView found = search.findViewById(R.id.search_poi_listview);
        // The search fills its adapter later, so the first row is rebuilt from the adapter until
        // it starts with Linden Park.
        await(() -> found.getAdapter() != null && texts(found.getAdapter().getView(0, null, found)).startsWith("Linden Park"));
        // Clicking the rebuilt first row sets the search's result intent, which is then handed
        // back to the map screen.
        found.getAdapter().getView(0, null, found).performClick();
        shadowOf(activity).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("Linden Park", text(R.id.get_directions_drawer_to));

        click(activity.findViewById(R.id.get_directions_drawer_generate));
        await(() -> activity.mapFragment.routeResponses.size() == 1);
        assertEquals("1.33 km", text(R.id.map_osm_fragment_vector_routing_size));
        click(activity.findViewById(R.id.get_directions_drawer_walk));
        click(activity.findViewById(R.id.get_directions_drawer_generate));
        await(() -> activity.mapFragment.routeResponses.size() == 1);
        // The walking route is shorter (0.91 km against 1.33 km by car), and it replaces the car
        // route rather than adding to it, leaving one route response.
        assertEquals("0.91 km", text(R.id.map_osm_fragment_vector_routing_size));
        int lines = 0;
        for (Layer layer : activity.mapFragment.mapView.getLayerManager().getLayers())
            lines += layer instanceof Polyline ? 1 : 0;
        // Exactly one Polyline layer shows the earlier route's line was removed when the new route
        // was drawn.
        assertEquals(1, lines);

        click(activity.findViewById(R.id.map_osm_fragment_vector_routing_info));
        // Tapping the routing panel centres the map on the midpoint: (55.75 + 55.754) / 2 = 55.752
        // and (37.62 + 37.618) / 2 = 37.619.
        assertEquals(new LatLong((55.75 + 55.754) / 2, (37.62 + 37.618) / 2), activity.mapFragment.mapView.getModel().mapViewPosition.getCenter());

        click(activity.findViewById(R.id.map_osm_fragment_vector_routing_delete_icon));
        // The delete icon clears the stored route responses and hides the routing panel together.
        assertEquals(0, activity.mapFragment.routeResponses.size());
        assertEquals(View.GONE, activity.findViewById(R.id.map_osm_fragment_vector_routing_info).getVisibility());
    }
}
