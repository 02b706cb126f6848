/*
 * Robolectric tests of MapGalleryActivity, the picture pager, in its two modes. In one, a details
 * page passes the pictures as parallel pics_* arrays; in the other, with no extras, the list is
 * loaded from the server's getPics list. setUp starts the server and installs the city database.
 * openAllPictures builds the second mode and waits until the pager has an adapter, and routePoints
 * reads the route points back ordered by my_order. The tests press gallery_to_route and then read
 * RouteTable and RoutePointsTable at once, so the button's write must be complete when the click
 * returns.
 */
package com.beldario.appid552.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.database.RoutePointsTable;
import com.beldario.appid552.database.RouteTable;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapGalleryActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostHelper.startServer();
        MapScreen.installDatabase();
    }

    static String text(MapGalleryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The gallery as the left menu's "gallery" item opens it: no pictures in the extras.
     */
    MapGalleryActivity openAllPictures() throws Exception {
        final MapGalleryActivity activity = Robolectric.buildActivity(MapGalleryActivity.class,
                new Intent().setClassName(app, MapGalleryActivity.class.getName())).setup().get();
        // The pager's adapter is set only once the picture list has loaded, after setup returns,
        // so the test waits for it before reading pages.
        MapScreen.await(() -> ((ViewPager) activity.findViewById(R.id.map_gallery_activity_pager)).getAdapter() != null);
        return activity;
    }

    SparseArray<HashMap<String, String>> routePoints() {
        // Sorted by my_order ascending and read by index from 0, so index 0 is the first point of
        // the route.
        return new RoutePointsTable(app).select(new String[]{"route_id", "server_id", "name", "my_order"}, "my_order ASC");
    }

    @Test
    public void showsThePicturesAndAddsTheShownPointToTheRouteOnce() throws Exception {
        // From a details page: its pictures in the extras.
        Intent intent = new Intent(app, MapGalleryActivity.class)
                .putExtra("pics_urls", new String[]{"http://api.maps.example/img/river-museum.png", "http://api.mt.example/img/museum.png"})
                .putExtra("pics_authors", new String[]{"A. Painter", "Mobotown Museums"})
                .putExtra("pics_names", new String[]{"River Museum", "River Museum, sign"})
                .putExtra("pics_licenses", new String[]{"CC BY-SA 4.0", "CC0"})
                .putExtra("pic_position", 0);
        // The four arrays are parallel, one entry per picture, and pic_position 0 opens the first
        // picture. In this mode the counter reads (1/2) and the to-route button is hidden.
        MapGalleryActivity activity = Robolectric.buildActivity(MapGalleryActivity.class, intent).setup().get();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.map_gallery_activity_pager)).getAdapter().getCount());
        assertEquals("(1/2)", text(activity, R.id.gallery_pages_counter));
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_to_route).getVisibility());
        final ImageView picture = (ImageView) activity.findViewById(R.id.license_imageview_image);
        // The first picture must finish loading as a bitmap 120 pixels wide before the second mode
        // is opened.
        MapScreen.await(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 120);

        // All pictures, from the server's getPics list.
        activity = openAllPictures();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.map_gallery_activity_pager)).getAdapter().getCount());
        assertEquals("(1/3)", text(activity, R.id.gallery_pages_counter));
        assertEquals("River Museum", text(activity, R.id.gallery_page_name));
        // Pressed twice on the same page, the second press must not add the point again, so one
        // route and one point result.
        activity.findViewById(R.id.gallery_to_route).performClick();
        activity.findViewById(R.id.gallery_to_route).performClick();

        SparseArray<HashMap<String, String>> routes = new RouteTable(app).select(new String[]{"id", "name", "app_id"});
        assertEquals(1, routes.size());
        // With no route yet, the first press creates a route named Day 1 and puts the point in it.
        assertEquals("Day 1", routes.get(0).get("name"));
        SparseArray<HashMap<String, String>> points = routePoints();
        assertEquals(1, points.size());
        assertEquals(routes.get(0).get("id"), points.get(0).get("route_id"));
        // server_id 1001 is the point shown on the first page, River Museum.
        assertEquals("1001", points.get(0).get("server_id"));
        assertEquals("River Museum", points.get(0).get("name"));
    }

    @Test
    public void theShownPageGivesTheNameAndThePointAddedAfterTheRoutesLast() throws Exception {
        MapGalleryActivity activity = openAllPictures();
        View toRoute = activity.findViewById(R.id.gallery_to_route);
        toRoute.performClick();
        // After adding, the button turns gray, marking the shown point as already on the route.
        assertEquals(Color.GRAY, ((ColorDrawable) toRoute.getBackground()).getColor());

        ((ViewPager) activity.findViewById(R.id.map_gallery_activity_pager)).setCurrentItem(1);
        // Changing page updates the counter and the name. The button's color is recomputed for the
        // new point, so it is no longer gray.
        assertEquals("(2/3)", text(activity, R.id.gallery_pages_counter));
        assertEquals("Linden Park", text(activity, R.id.gallery_page_name));
        assertTrue(((ColorDrawable) toRoute.getBackground()).getColor() != Color.GRAY);
        toRoute.performClick();

        SparseArray<HashMap<String, String>> points = routePoints();
        assertEquals(2, points.size());
        // The second point joins the same route, and my_order 1 places it after the route's last
        // point.
        assertEquals(points.get(0).get("route_id"), points.get(1).get("route_id"));
        assertEquals("1005", points.get(1).get("server_id"));
        assertEquals("1", points.get(1).get("my_order"));
    }
}
