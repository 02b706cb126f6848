/*
 * onCreate sets up the map screen: the helpers, the launch extras, two favourites counters, the
 * info window, both fragments (the list added hidden) and a receiver for unzip broadcasts that
 * onDestroy unregisters. Location updates run only between onResume and onPause. Subclasses supply
 * the points through getAllMarkers and fill the list in onLocationReady. refreshMarkers ties these
 * together: it reloads the markers, optionally the list, then moves or redraws the map and updates
 * the title. An offline map download chains downloadOfflineMap, the Download Manager receiver and
 * onUnzipFinished, and routing runs only once the fragment's graph is ready.
 */
package com.beldario.appid552.activities;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beldario.appid552.MainActivity;
import com.beldario.appid552.R;
import com.beldario.appid552.binder_module.BindHelper;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.DownloadHelper;
import com.beldario.appid552.helper.GeoPoint;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.UnzipReceiver;
import com.beldario.appid552.map.MapOsmFragment;
import com.beldario.appid552.map_module.CircleSmallView;
import com.beldario.appid552.map_module.CircleView;
import com.beldario.appid552.map_module.InfoWindowHelper;
import com.beldario.appid552.map_module.MapForgeDownloadReceiver;
import com.beldario.appid552.map_module.MapHelper;
import com.beldario.appid552.map_module.MapListViewFragment;
import com.beldario.appid552.map_module.MyLocationManager;
import com.beldario.appid552.map_module.contact_page.PointDetailsActivity;
import com.beldario.appid552.theme.ThemeColor;

import java.io.File;
import java.util.HashMap;

/**
 * The map screen: the city's points on the offline map (MapOsmFragment) or as a list
 * (MapListViewFragment), switched by the bar under the toolbar, the favourites counter and the
 * info window of a point. The launch extras: map_trigger (the map type), map_id/map_name (a
 * category to open), search_server_id (a point to open), update_url/account_version (the update
 * prompt, which MainActivity shows).
 */
public abstract class MapActivity extends SubActivity {

    /** The rows of the points shown (EasyMapActivity), drawn on the map as markers and listed as markersList. */
    public SparseArray<HashMap<String, String>> markersData;
    /**
     * The points drawn on the map, reloaded from getAllMarkers by loadPoints.
     */
    public SparseArray<HashMap<String, String>> markers;
    /**
     * The list's own copy of the points, fetched separately in updateList.
     */
    public SparseArray<HashMap<String, String>> markersList;
    /**
     * markerManager refers to this same object.
     */
    public MapHelper markersSorter;
    public MapHelper markerManager;
    public Helper networkHelper;
    public BindHelper mapBounds;
    /**
     * myLocation refers to this same object; its periodic updates follow onResume and onPause.
     */
    public MyLocationManager locationHelper;
    public MyLocationManager myLocation;
    public ListView listView;
    /** The map/list switcher bar, which slides away while the list scrolls. */
    public LinearLayout switcherLayout;
    public MapListViewFragment listHelper;
    public DownloadHelper progressHelper;
    /**
     * downloadMapFragment refers to this same fragment.
     */
    public MapOsmFragment mapFragment;
    /** The fragment with the offline map's download bar. */
    public MapOsmFragment downloadMapFragment;
    public String mapType;
    public String selectedServerId;
    /**
     * The server id of a point opened from search; together with map_id it decides centerOnPoints.
     */
    public String fromSearchServerId;
    public String selectedMapId;
    public ActionBarDrawerToggle drawerToggle;
    /** The map centres on the points the next time it is shown. */
    public boolean centerOnPoints;
    public View vibratingView;
    /** The panel showing the other cities' apps, while it shows them. */
    public Fragment relationsPanel;
    public boolean carMode;
    public int accentColor;
    final DialogTracker dialogTracker = new DialogTracker();
    /**
     * Built in onCreate after the counters, over the same layout and with the same location
     * manager.
     */
    InfoWindowHelper infoWindowHelper;
    CircleView circleView;
    CircleSmallView circleSmallView;
    /** 0 the list shows categories, 1 a category's points. */
    int listLevel;
    /**
     * Registered in onCreate and unregistered in onDestroy; it receives the unzip-finished
     * broadcast.
     */
    UnzipReceiver unzipReceiver;

    protected abstract BaseAdapter getAdapter();

    /**
     * Fills the list for the device location.
     */
    public abstract void onLocationReady(Location myLocation, CircleView circleView, CircleSmallView circleSmallView);

    /**
     * Called by both loadPoints and updateList to get the current points.
     */
    public abstract SparseArray<HashMap<String, String>> getAllMarkers();

    /**
     * A download button's click: the offline map's download begins (downloadOfflineMap).
     */
    public abstract void startDownload();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 0 places the content before the left menu, because a DrawerLayout needs its main
        // content as its first child.
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.map_activity, mDrawer, false);
        mDrawer.addView(layout, 0);
        switcherLayout = (LinearLayout) findViewById(R.id.map_activity_switcher);

        networkHelper = new Helper(this);
        // One MapHelper over the preferences serves as both markersSorter and markerManager.
        markersSorter = new MapHelper(myPreferencesManager);
        markerManager = markersSorter;
        mapBounds = new BindHelper();
        locationHelper = new MyLocationManager(this, TAG);
        myLocation = locationHelper;
        progressHelper = new DownloadHelper(this);
        accentColor = new ThemeColor(this).getTitleColor();

        Intent intent = getIntent();
        mapType = intent.getStringExtra("map_trigger");
        // Without map_trigger, the offline map type is used.
        if (mapType == null)
            mapType = "offline_map";
        selectedMapId = intent.getStringExtra("map_id");
        fromSearchServerId = intent.getStringExtra("search_server_id");
        // True when either extra is present; a map_id alone is enough.
        centerOnPoints = selectedMapId != null || fromSearchServerId != null;
        String updateUrl = intent.getStringExtra("update_url");
        // An empty update_url starts nothing; otherwise MainActivity receives the url and
        // account_version, which is 0 when absent.
        if (updateUrl != null && !updateUrl.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class).putExtra("update_url", updateUrl)
                    .putExtra("account_version", intent.getIntExtra("account_version", 0)));
        }

        // The counters can only be made in code (CircleView and CircleSmallView have no XML
        // constructor); they sit at the bottom right, under the info window.
        circleView = new CircleView(this, null, 0);
        circleView.setCircleBackGround(accentColor);
        circleView.setCircleTextColor(Color.WHITE);
        circleSmallView = new CircleSmallView(this, null, 0);
        circleSmallView.setCircleBackGround(accentColor);
        circleSmallView.setIcon(getResources().getDrawable(R.drawable.ic_star_border_black_36dp));
        circleSmallView.setVisibility(View.GONE);
        // 16 dp converted to pixels, used on every side of both counters.
        int margin = (int) Helper.dipToPixels(this, 16);
        // Both counters get the same bottom-right rules, so they overlap. circleSmallView is added
        // first and starts hidden, which leaves circleView on top.
        for (View circle : new View[]{circleSmallView, circleView}) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(margin, margin, margin, margin);
            layout.addView(circle, params);
        }
        infoWindowHelper = new InfoWindowHelper(this, layout, locationHelper);

        mapFragment = new MapOsmFragment();
        downloadMapFragment = mapFragment;
        listHelper = new MapListViewFragment();
        // Both fragments share one container; the list starts hidden, so the map shows first.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.map_activity_container, listHelper)
                .add(R.id.map_activity_container, mapFragment)
                .hide(listHelper)
                .commit();
        findViewById(R.id.map_activity_switch_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
            }
        });
        findViewById(R.id.map_activity_switch_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commitNow applies the swap at once, so isVisible in showMap reflects it
                // immediately.
                getSupportFragmentManager().beginTransaction().hide(mapFragment).show(listHelper).commitNow();
            }
        });

        unzipReceiver = new UnzipReceiver(this);
        IntentFilter unzipFilter = new IntentFilter("com.beldario.supermap.downloadfinished");
        // From Android 13 on, the not-exported flag keeps other apps' broadcasts from reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(unzipReceiver, unzipFilter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(unzipReceiver, unzipFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the screen is in the foreground and are stopped again in
        // onPause.
        locationHelper.startPeriodicUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationHelper.stopPeriodicUpdates();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(unzipReceiver);
        dialogTracker.dismiss();
        super.onDestroy();
    }

    public void showMap() {
        // Only a switch from the list refreshes the markers; when the map already shows, nothing
        // happens.
        if (!mapFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(listHelper).show(mapFragment).commitNow();
            // The list may have changed the points' favourites.
            refreshMarkers(false, false);
        }
    }

    /**
     * Only the offline (vector) map is drawn here, so every map type shows it.
     */
    public void applyMapType() {
        showMap();
    }

    /**
     * Reloads the points (markers) for the current selection, redraws them and the list.
     * centerOnPoints: the map moves to them; updateList: the list shows them.
     */
    public void refreshMarkers(boolean centerOnPoints, boolean updateList) {
        // markers is refreshed first, so the list, the map and the title all see the new points.
        loadPoints();
        if (updateList)
            updateList(locationHelper.getLocation(), circleView, circleSmallView);
        // Before the map view exists, the choice is stored in the field for the map to use later;
        // a false stored here replaces an earlier true.
        if (mapFragment.mapView == null) {
            this.centerOnPoints = centerOnPoints;
        } else if (centerOnPoints) {
            mapFragment.centerOnCurrentPoint();
        } else {
            // Redraws the markers where the map stands.
            mapFragment.mapView.getModel().mapViewPosition.notifyObservers();
        }
        updateTitle();
    }

    public void loadPoints() {
        markers = getAllMarkers();
    }

    public void updateList(Location location, CircleView circleView, CircleSmallView circleSmallView) {
        // The list's points are fetched anew rather than shared with markers.
        markersList = getAllMarkers();
        onLocationReady(location, circleView, circleSmallView);
    }

    public void prepareListView() {
        // The empty-list text is checked only once a list view has been attached.
        if (listView != null)
            listHelper.checkNoItemsText();
    }

    public void resetListView() {
        // Goes back to the categories, with no list options.
        setListLevel(0);
        enableListOptions(0);
    }

    public void setListLevel(int level) {
        listLevel = level;
    }

    /**
     * The list offers no options (1: its points can be sorted) on this screen.
     */
    public void enableListOptions(int options) {
    }

    /**
     * The name of the offline map, which is also its folder's name without "-gh".
     */
    public String getRegionName() {
        // A stored "city.zip", for example, gives "city".
        return myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
    }

    public boolean isMapAvailable() {
        String name = getRegionName();
        // For the region "city", this looks for <external storage>/mobotex/city-gh/city.map.
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + name + "-gh/", name + ".map").exists();
    }

    public boolean isMapMissing() {
        return !isMapAvailable();
    }

    /**
     * Loads the routing graph of the offline map.
     */
    public void loadMapData() {
        // Only an attached fragment is told; before that, the call does nothing.
        if (mapFragment.isAdded())
            mapFragment.onActivityReady();
    }

    public void onMapShown() {
        updateVectorButton();
    }

    public void updateVectorButton() {
        // Asks an attached fragment to start downloading when the map file is absent.
        if (isMapMissing() && mapFragment.isAdded())
            mapFragment.startDownload();
    }

    public void stopDownload() {
        progressHelper.stopDownload(0);
    }

    /**
     * Downloads the offline map as Settings does: once the Download Manager has the zip,
     * MapForgeDownloadReceiver starts UnZipService, whose broadcast unzipReceiver brings to
     * onUnzipFinished. The download bar shows the progress.
     */
    public void downloadOfflineMap() {
        String name = getRegionName();
        // Registered on the application context, so the completion receiver is not tied to this
        // activity's lifetime.
        getApplicationContext().registerReceiver(new MapForgeDownloadReceiver(this, progressHelper, name),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        String size = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        // An empty size preference gives 0. The url's ".zip" becomes "-v3.zip", so ".../city.zip"
        // turns into ".../city-v3.zip", and the file is saved as the region name plus ".zip".
        progressHelper.beginDownload(size.isEmpty() ? 0 : Float.parseFloat(size),
                myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v3.zip"), name + ".zip", 0, true);
        mapFragment.showDownloadProgress();
    }

    /**
     * The downloaded map is unzipped: it is drawn and its graph loaded (the device position layer
     * is already on the map).
     */
    public void onUnzipFinished() {
        if (mapFragment.isAdded()) {
            // Nothing happens if the fragment is no longer attached.
            mapFragment.showMap(false);
            loadMapData();
        }
    }

    /**
     * Routes by car or on foot ("car", "foot") on the offline map once its graph is loaded.
     */
    public void drawRoute(String vehicle, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // The map is shown first, so the user lands on it even when routing cannot start yet.
        showMap();
        if (!mapFragment.isHopperReady()) {
            Toast.makeText(this, getString(R.string.routing_needs_map), Toast.LENGTH_LONG).show();
            return;
        }
        mapFragment.recalculateRoute(fromLatitude, fromLongitude, toLatitude, toLongitude, vehicle);
    }

    public int getStartZoom() {
        return 13;
    }

    /**
     * The centre of the markers, with the zoom (in the altitude) that shows them all.
     */
    public GeoPoint getPointsCenter() {
        // Each marker row gives a latitude and a longitude; the loop widens a box that starts from
        // inverted bounds.
        MapHelper mapHelper = new MapHelper();
        double minLatitude = 90, maxLatitude = -90, minLongitude = 180, maxLongitude = -180;
        // With no markers the bounds stay inverted and the span is negative, so the result is (0,
        // 0) at zoom 17. A single marker gives a span of 0 and zoom 17 at that point.
        for (int i = 0; markers != null && i < markers.size(); i++) {
            double latitude = mapHelper.getLatitudeFromHashMap(markers.get(i));
            double longitude = mapHelper.getLongitudeFromHashMap(markers.get(i));
            minLatitude = Math.min(minLatitude, latitude);
            maxLatitude = Math.max(maxLatitude, latitude);
            minLongitude = Math.min(minLongitude, longitude);
            maxLongitude = Math.max(maxLongitude, longitude);
        }
        return getCenter(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    public GeoPoint getRouteCenter(double startLatitude, double startLongitude, double targetLatitude, double targetLongitude) {
        // Sorting each pair of coordinates makes the box the same whichever end is the start.
        return getCenter(Math.min(startLatitude, targetLatitude), Math.min(startLongitude, targetLongitude),
                Math.max(startLatitude, targetLatitude), Math.max(startLongitude, targetLongitude));
    }

    /**
     * The zoom at which one 256 px tile spans the box (at least 7, at most 17); a degree of
     * latitude is 1/cos(latitude) times as long as one of longitude on the map.
     */
    private GeoPoint getCenter(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        double span = Math.max((maxLatitude - minLatitude) / Math.cos(Math.toRadians((minLatitude + maxLatitude) / 2)),
                maxLongitude - minLongitude);
        // For latitudes 50 to 51 and longitudes 30 to 31, cos(50.5°) ≈ 0.64 makes the latitude
        // span ≈ 1.57, and log2(360 / 1.57) ≈ 7.8 gives zoom 7. A 0.01° box at the equator gives ≈
        // 15.1, so zoom 15.
        int zoom = span > 0 ? (int) (Math.log(360 / span) / Math.log(2)) : 17;
        return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2, Math.max(7, Math.min(zoom, 17)));
    }

    /**
     * The title names the category shown; the counter tells the favourites.
     */
    public void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = getString(R.string.app_name);
            // A category's name comes from its first point's map_name; with no category, no points
            // or no name, the app name stays.
            if (selectedMapId != null && markers != null && markers.size() > 0 && markers.get(0).get("map_name") != null)
                title = markers.get(0).get("map_name");
            actionBar.setTitle(title);
        }
        UserTable userTable = new UserTable(this);
        // The counter shows how many user rows have favorite = 1, and the database is closed right
        // after counting.
        circleView.setCircleText(String.valueOf(userTable.select(new String[]{"id"}, "favorite=?", new String[]{"1"}).size()));
        userTable.closeDatabase();
    }

    public void updateSelectedPoint() {
        loadPoints();
    }

    public void openItem(HashMap<String, String> item) {
        openDetails(item);
    }

    /**
     * The point's details screen, paging through the points of its category.
     */
    public void openDetails(HashMap<String, String> item) {
        int id = -1;
        try {
            // A missing id also lands in the catch, since Integer.parseInt(null) throws
            // NumberFormatException, which leaves -1.
            id = Integer.parseInt(item.get("id"));
        } catch (NumberFormatException e) {
            // a user point: found by its server id
        }
        Intent intent = new Intent(this, PointDetailsActivity.class);
        intent.putExtra("map_id", item.get("map_id"));
        intent.putExtra("id", id);
        intent.putExtra("server_id", item.get("server_id"));
        // EasyMapActivity.detailsRequestCode
        startActivityForResult(intent, 5444);
    }

    public void prepareInfoWindow() {
        // Brings the info window above the counters and the other views added to the layout.
        infoWindowHelper.infoWindow.bringToFront();
    }

    /**
     * This screen shows no ad banner.
     */
    public boolean isBannerVisible() {
        return false;
    }

    public void resetMenuState() {
        supportInvalidateOptionsMenu();
    }

    /**
     * 0: browsing, with the map/list switcher.
     */
    public void setActionMode(int mode) {
        // Any mode other than 0 hides the switcher.
        switcherLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 0: no search results panel.
     */
    public void setPanelMode(int mode) {
        // Any nonzero mode shows the search results panel.
        findViewById(R.id.easy_map_search_results_container).setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * 0: the toolbar shows.
     */
    public void setBarMode(int mode) {
        ActionBar actionBar = getSupportActionBar();
        // Other modes leave the toolbar as it is; nothing here hides it.
        if (actionBar != null && mode == 0)
            actionBar.show();
    }

    /**
     * The other cities' apps show where the info window is.
     */
    public void prepareRelationsContainer() {
        // The map fragment stands in as the panel, so relationsPanel is non-null while the panel
        // shows; onRelationsHidden clears it.
        relationsPanel = mapFragment;
        infoWindowHelper.hideInfoWindow();
    }

    public void onRelationsHidden() {
        relationsPanel = null;
    }
}
