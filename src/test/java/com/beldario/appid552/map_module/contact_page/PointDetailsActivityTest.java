/*
 * Robolectric tests for the point details screen. Each test opens PointDetailsActivity with the
 * map_id, id and server_id extras the map screen passes, then reads the fields of the pager's
 * pages. The helpers open, page and text build the activity, fetch a registered page's root view,
 * and read one field, treating a hidden field as null. Descriptions, authors and photos arrive
 * after creation, so tests poll with MapScreen.await before reading them. Further tests follow a
 * page's buttons to the favourites table, the two small map screens and the gallery or
 * single-image screen, and check how an offline-map purchase changes the offered buttons.
 */
package com.beldario.appid552.map_module.contact_page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.TipLeftRightActivity;
import com.beldario.appid552.images.ImageActivity;
import com.beldario.appid552.map_module.MapGalleryActivity;

import java.util.HashMap;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PointDetailsActivityTest {
    /**
     * Set afresh before every test and used as the context for intents and database tables.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        // The server, permissions, location and database are all prepared before any activity is
        // built, because the pages read their points from the installed database and start their
        // fetches as soon as they are created.
        app = RuntimeEnvironment.getApplication();
        HostHelper.startServer();
        HostHelper.grantPermissions();
        HostHelper.giveLocation(55.75, 37.62);
        MapScreen.installDatabase();
        // the pages' more_info fetches run at once, so none ends in a later test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The details of a point as the map screen opens them: the extras map_id, id, server_id.
     */
    PointDetailsActivity open(String mapId, int id, String serverId) {
        // Builds the intent with the three extras. setup() takes the activity through create,
        // start and resume, so the pager and its first pages exist when this returns.
        Intent intent = new Intent(app, PointDetailsActivity.class)
                .putExtra("map_id", mapId).putExtra("id", id).putExtra("server_id", serverId);
        return Robolectric.buildActivity(PointDetailsActivity.class, intent).setup().get();
    }

    /**
     * Lets a test assert that a field is absent with assertEquals(null, ...). For example, the
     * email reads as text on the first museum page but as null on the second.
     */
    static String text(View page, int id) {
        TextView view = (TextView) page.findViewById(id);
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, counts as absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    View page(PointDetailsActivity activity, int position) {
        // Looks up the fragment the activity registered under that pager position and returns its
        // root view.
        return activity.registeredFragments.get(position).getView();
    }

    @Test
    public void showsThePointsPageAndSwipesToTheOtherPointsOfItsCategory() throws Exception {
        // Opened from the map screen.
        GetDirectionsActivity map = Robolectric.buildActivity(GetDirectionsActivity.class).setup().get();
        // The marker row with server_id 1002 is selected from main552.sqlite and handed to
        // openDetails. The intent that call starts then builds the details screen, so its extras
        // are exactly those the map screen produces.
        map.openDetails(new MarkersTable(app, "main552.sqlite").select(null, "server_id=?", new String[]{"1002"}).get(0));
        PointDetailsActivity activity = Robolectric.buildActivity(PointDetailsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contact_page_pager);
        // The museums, the recommended River Museum first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Opening the details screen also starts the swipe tip screen, which is the first activity
        // it starts.
        assertEquals(TipLeftRightActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final View page = page(activity, 1);
        // The description arrives with the asynchronous fetch, so the test waits for it to become
        // visible before reading any field.
        MapScreen.await(() -> text(page, R.id.contact_page_fragment_description) != null);
        assertEquals("Town History Museum", text(page, R.id.contact_page_fragment_name));
        assertEquals("63 Central Avenue", text(page, R.id.contact_page_fragment_address));
        assertEquals("Maps, tools and photographs of the town since its founding.", text(page, R.id.contact_page_fragment_description));
        assertEquals("+1 555 010 1002", text(page, R.id.contact_page_fragment_phone));
        assertEquals("http://history.mobotown.example", text(page, R.id.contact_page_fragment_website));
        assertEquals("We-Su 11:00-17:00", text(page, R.id.contact_page_fragment_hours));
        assertEquals("+17 / -2", text(page, R.id.contact_page_fragment_rating));
        // This point has no email, so that field is hidden and text reports null.
        assertEquals(null, text(page, R.id.contact_page_fragment_email));

        // Index 0 holds the recommended point. Its fields are awaited again because its own fetch
        // may finish later.
        pager.setCurrentItem(0);
        final View first = page(activity, 0);
        MapScreen.await(() -> text(first, R.id.contact_page_fragment_description) != null);
        assertEquals("River Museum", text(first, R.id.contact_page_fragment_name));
        assertEquals("info@river-museum.example", text(first, R.id.contact_page_fragment_email));
    }

    @Test
    public void theFavouriteButtonAddsThePointToTheFavouritesAndRemovesIt() throws Exception {
        // Category 11, row id 1 and server id 1001 make this point the first page.
        PointDetailsActivity activity = open("11", 1, "1001");
        View favorite = page(activity, 0).findViewById(R.id.contact_page_fragment_favorite);

        // The first click inserts the point into the user table with favorite set to 1, with no
        // confirmation.
        favorite.performClick();
        SparseArray<HashMap<String, String>> rows = new UserTable(app).select(new String[]{"name", "favorite"}, "server_id=?", new String[]{"1001"});
        assertEquals(1, rows.size());
        assertEquals("River Museum", rows.get(0).get("name"));
        assertEquals("1", rows.get(0).get("favorite"));

        // The second click asks for confirmation. Only the positive button removes the row.
        favorite.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work the dialog posted finish before the table is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new UserTable(app).select(new String[]{"name"}, "server_id=?", new String[]{"1001"}).size());
    }

    @Test
    public void theSmallMapsShowThePoint() throws Exception {
        // The offline map as the first start installs it: unzipped into <external>/mobotex/, its name from the config.
        MapScreen.unzipMap();
        // The stored name decides which folder under mobotex the small map reads, here
        // offlineMap552-gh, the folder deleted further down.
        new MyPreferencesManager(app).saveStringPreferences("offline_map_name", "offlineMap552");
        PointDetailsActivity activity = open("11", 1, "1001");

        // The offline map button starts SimpleOfflineMapActivity. The intent it starts is reused
        // below to build two fresh screens.
        page(activity, 0).findViewById(R.id.contact_page_fragment_offline_map).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleOfflineMapActivity.class.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<SimpleOfflineMapActivity> offlineScreen =
                Robolectric.buildActivity(SimpleOfflineMapActivity.class, intent).setup();
        SimpleOfflineMapActivity offline = offlineScreen.get();
        MapView mapView = (MapView) ((ViewGroup) offline.findViewById(R.id.simple_offline_map_container)).getChildAt(0);
        Layers layers = mapView.getLayerManager().getLayers();
        // Layer 0 renders the map tiles, layer 1 is the point's marker, and the view is centred on
        // that same coordinate.
        assertTrue(layers.get(0) instanceof TileRendererLayer);
        assertEquals(new LatLong(55.747, 37.626), ((Marker) layers.get(1)).getLatLong());
        assertEquals(new LatLong(55.747, 37.626), mapView.getModel().mapViewPosition.getCenter());
        // left, the screen closes its map (file, tiles, pin)
        offlineScreen.pause().stop().destroy();
        // Destroying the screen empties the same layer list the test still holds a reference to.
        assertEquals(0, layers.size());
        // with the map deleted (as the settings delete its folder) the pin shows alone
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "mobotex/offlineMap552-gh"));
        // Rebuilt from the same intent after the map folder is gone, the screen keeps only the
        // marker layer, so one layer is expected.
        offline = Robolectric.buildActivity(SimpleOfflineMapActivity.class, intent).setup().get();
        mapView = (MapView) ((ViewGroup) offline.findViewById(R.id.simple_offline_map_container)).getChildAt(0);
        assertEquals(1, mapView.getLayerManager().getLayers().size());

        page(activity, 0).findViewById(R.id.contact_page_fragment_online_map).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleOnlineMapActivity.class.getName(), intent.getComponent().getClassName());
        SimpleOnlineMapActivity online = Robolectric.buildActivity(SimpleOnlineMapActivity.class, intent).setup().get();
        // Idling the main looper lets the online map fragment be attached. Its view is then read
        // as a TextView whose text starts with the point's name and coordinates.
        shadowOf(Looper.getMainLooper()).idle();
        View map = online.getSupportFragmentManager().findFragmentById(R.id.simple_online_map_google).getView();
        assertTrue(((TextView) map).getText().toString().startsWith("River Museum (55.747, 37.626)"));
    }

    @Test
    public void severalPhotosOpenTheGalleryOneOpensTheImageAndAPageWithoutFieldsHidesThem() throws Exception {
        PointDetailsActivity activity = open("11", 1, "1001");
        final View first = page(activity, 0);
        // The photo view stays hidden until the page's photos are loaded, so the test waits for it
        // to become visible before clicking.
        MapScreen.await(() -> first.findViewById(R.id.contact_page_fragment_photo).getVisibility() == View.VISIBLE);
        // With two photos the click opens the gallery. It passes parallel arrays of urls, authors,
        // names and licences, where each index describes one photo, and starts at position 0.
        first.findViewById(R.id.contact_page_fragment_photo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"http://api.maps.example/img/river-museum.png", "http://api.mt.example/img/museum.png"}, intent.getStringArrayExtra("pics_urls"));
        assertArrayEquals(new String[]{"A. Painter", "Mobotown Museums"}, intent.getStringArrayExtra("pics_authors"));
        assertArrayEquals(new String[]{"River Museum", "River Museum, sign"}, intent.getStringArrayExtra("pics_names"));
        assertArrayEquals(new String[]{"CC BY-SA 4.0", "CC0"}, intent.getStringArrayExtra("pics_licenses"));
        assertEquals(0, intent.getIntExtra("pic_position", -1));

        final View second = page(activity, 1);
        MapScreen.await(() -> second.findViewById(R.id.contact_page_fragment_photo).getVisibility() == View.VISIBLE);
        // The second page has a single photo, so the click opens ImageActivity directly with that
        // image, the point's website as click_url and its name as title.
        second.findViewById(R.id.contact_page_fragment_photo).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://api.mt.example/img/museum.png", intent.getStringExtra("url"));
        assertEquals("http://history.mobotown.example", intent.getStringExtra("click_url"));
        assertEquals("Town History Museum", intent.getStringExtra("title"));

        // The Old Bridge's page gives only a description.
        activity = open("14", 9, "1009");
        // The page for the opened point is found through the pager's current item rather than a
        // fixed index.
        final View bridge = page(activity, activity.mPager.getCurrentItem());
        MapScreen.await(() -> text(bridge, R.id.contact_page_fragment_description) != null);
        assertEquals("Old Bridge", text(bridge, R.id.contact_page_fragment_name));
        // Every optional field except the description reads null, meaning hidden.
        for (int id : new int[]{R.id.contact_page_fragment_description_author, R.id.contact_page_fragment_phone, R.id.contact_page_fragment_website,
                R.id.contact_page_fragment_email, R.id.contact_page_fragment_hours, R.id.contact_page_fragment_rating})
            assertEquals(null, text(bridge, id));
        // The photo view is GONE for a point without photos.
        assertEquals(View.GONE, bridge.findViewById(R.id.contact_page_fragment_photo).getVisibility());
    }

    @Test
    public void withoutACategoryThePagesGoThroughAllPointsFromTheOneWithTheServerId() throws Exception {
        // A null map_id and an id of -1 mean no category. The pager then holds all 21 points and
        // starts at the one with server_id 1003.
        PointDetailsActivity activity = open(null, -1, "1003");
        assertEquals(21, activity.mPager.getAdapter().getCount());
        final View page = page(activity, activity.mPager.getCurrentItem());
        assertEquals("St. Nicholas Church", text(page, R.id.contact_page_fragment_name));
        // The description author arrives with the fetch, so it is awaited rather than read at
        // once.
        MapScreen.await(() -> "Parish of St. Nicholas".equals(text(page, R.id.contact_page_fragment_description_author)));
    }

    @Test
    public void theOnlineMapIsNotOfferedWithThePurchase() throws Exception {
        // With offline_map_access set to 1, each page hides the online map button and keeps only
        // the offline one visible.
        new MyPreferencesManager(app).saveIntPreferences("offline_map_access", 1);
        PointDetailsActivity activity = open("11", 1, "1001");
        assertEquals(View.GONE, page(activity, 0).findViewById(R.id.contact_page_fragment_online_map).getVisibility());
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.contact_page_fragment_offline_map).getVisibility());
    }
}
