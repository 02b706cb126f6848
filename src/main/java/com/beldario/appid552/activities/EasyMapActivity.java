/*
 * Shows places from a local database: a one- or two-level list of maps, then the markers of a
 * chosen map ordered around the user's location, with favorites, search results and user-saved
 * points as other marker sources. onCreate wires the toolbar search, drawer and an up-button
 * header. onLocationReady then shows markers already in markersData or falls back to loadMapList.
 * getAllMarkers picks its source from favoritesMode, showAllPoints and the selected ids, which
 * resetState clears. Geocoding requests and offline-map downloads are also started here, and a
 * list footer offers a download when map data is missing.
 */
package com.beldario.appid552.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid552.R;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.EasySearchTable;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.database.MapListFirst;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.database.VersionTable;
import com.beldario.appid552.helper.BingKeys;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.map_module.CircleSmallView;
import com.beldario.appid552.map_module.CircleView;
import com.beldario.appid552.map_module.MarkersAdapter;
import com.beldario.appid552.map_module.MarkersSorted;
import com.beldario.appid552.map_module.SearchPoiCategoriesAdapter;
import com.beldario.appid552.map_module.easymap.EasyMapSearchHelper;
import com.beldario.appid552.map_module.easymap.EasyMapToolbarSearch;
import com.beldario.appid552.menu.DownloadButton;
import com.beldario.appid552.promo.PromoProvider;
import com.beldario.appid552.theme.ThemeColor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class EasyMapActivity extends MapActivity {

    public final String sortMode = "Normal";

    /**
     * onActivityResult handles only results carrying this request code, and then rebuilds the
     * sorted marker list.
     */
    public final int detailsRequestCode = 5444;

    // selected map_id_first;
    public String mapIdFirst;
    /**
     * resetState copies the current map_id_first here before clearing it; a null current value
     * leaves the earlier one in place.
     */
    String previousMapIdFirst; // previous map_id_first;
    /**
     * Same for map_id: resetState keeps it only when a map was selected at the time.
     */
    String previousMapId; // previous map_id;

    public LinearLayout upButtonLayout;
    public String pendingQuery;
    /**
     * getAllMarkers checks this first. The favorites menu item sets it, and resetState or an empty
     * favorites table clears it.
     */
    public boolean favoritesMode;
    public EasyMapSearchHelper searchHelper;
    /**
     * When true and favoritesMode is false, getAllMarkers loads the saved search results;
     * resetState does not clear it.
     */
    public boolean showAllPoints; // search results mode
    public LinearLayout searchResultsContainer;
    public EasyMapToolbarSearch toolbarSearch;
    /**
     * Filled in onCreate, and again by getMarkerColumns if still empty, so the markers and version
     * tables open the same database file.
     */
    public String dbFileName = "";
    public Menu menu;

    public MarkersAdapter markersAdapter;

    /**
     * Stored by onLocationReady and used for every sort; it is null until the first location
     * arrives.
     */
    private Location currentLocation;

    /**
     * The one download footer currently in the list; each addDownloadFooter call replaces it.
     */
    View downloadFooter;

    final String logTag = "EasyMapActivity";

    final int maxDepth = 3;
    boolean firstRun = true;

    /**
     * Creates the drawer toggle that onPostCreate syncs, onConfigurationChanged updates and
     * onOptionsItemSelected asks first. Both description strings are the settings label.
     */
    private void setupDrawer(Toolbar toolbar) {
        drawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
        mDrawer.setDrawerListener(drawerToggle);
    }

    /**
     * Inserts one user-created point into the user table with favorite 0 and user_point 1, closes
     * the database and returns the server id actually stored so the caller can find the row. A
     * null or empty serverId is replaced by the text of a random int, which may be negative. A
     * missing name falls back to the address, then to "". Other null text columns are stored as
     * "".
     */
    public String saveUserPoint(String serverId, String name, String address, String latitude, String longitude) {
        DbManager dbLib = new UserTable(this);
        ContentValues values = new ContentValues();
        if (serverId != null && !serverId.equals("")) {
            values.put("server_id", serverId);
        } else {
            serverId = String.valueOf(new Random().nextInt());
            values.put("server_id", serverId);
        }
        if (name != null && !name.equals("")) {
            values.put("name", name);
        } else {
            if (address != null) {
                values.put("name", address);
            } else {
                values.put("name", "");
            }
        }
        values.put("country", "");
        values.put("city", "");
        if (address != null) {
            values.put("address", address);
        } else {
            values.put("address", "");
        }
        values.put("icon_url", "");
        if (latitude != null) {
            values.put("latitude", latitude);
        } else {
            values.put("latitude", "");
        }
        if (longitude != null) {
            values.put("longitude", longitude);
        } else {
            values.put("longitude", "");
        }
        values.put("more_info_url", "");
        values.put("favorite", 0);
        values.put("user_point", 1);
        values.put("description", "");
        dbLib.insert(values);
        dbLib.closeDatabase();
        return serverId;
    }

    /**
     * Orders markersData against myLocation with markersSorter. Separator cells are added only
     * when PromoProvider allows online maps; otherwise the sorted array is returned unchanged.
     */
    private MarkersSorted[] getSortedMarkers(Location myLocation) {
        MarkersSorted[] markersSorted = markersSorter.sortData(myLocation, markersData);
        PromoProvider promoProvider = new PromoProvider();
        boolean canUseOnlineMaps = promoProvider.canUseOnlineMaps(this, myPreferencesManager);
        if (canUseOnlineMaps) {
            markersSorted = insertSeparators(markersSorted);
        }
        return markersSorted;
    }

    /**
     * Switches the list to level 1 and fills it with a fresh MarkersAdapter over the sorted
     * markers, showing the up button so the user can go back to the map list.
     */
    private void showMarkers() {
        setListLevel(1);

        // Null markersData counts as one marker, so list options stay off; they are enabled only
        // for two or more markers.
        int size = 1;
        if (markersData != null) {
            size = markersData.size();
        }
        if (size > 1) {
            enableListOptions(1);
        }

        markersAdapter = new MarkersAdapter(this, getSortedMarkers(currentLocation), circleView, circleSmallView);

        upButtonLayout.setVisibility(View.VISIBLE);
        listView.setAdapter(markersAdapter);
    }

    @Override
    protected BaseAdapter getAdapter() {
        return markersAdapter;
    }

    /**
     * Runs once a location is known: stores it, attaches the up-button header and shows either the
     * loaded markers or the map list.
     */
    @Override
    public void onLocationReady(Location myLocation, CircleView circleView, CircleSmallView circleSmallView) {
        Log.d(logTag, "setMyAdapter");
        super.prepareListView();
        currentLocation = myLocation;
        if (listView != null) {
            upButtonLayout.setOnClickListener(new UpButtonClickListener(this));

            // The header count check keeps the up button from being added a second time if this
            // runs again.
            if (listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(upButtonView);
            }

            // Markers that are already loaded go straight to the sorted list; an empty or null set
            // shows the map list instead.
            if (markersData != null && markersData.size() > 0) {
                showMarkers();
            } else {
                loadMapList();
            }
        }
    }

    // geocodes the query with Yandex for Russian defaults, otherwise with Bing;
    public void geocodeQuery(String query) {
        // Both services are biased toward the saved map centre and asked for at most two results.
        // The reply comes back through MyTaskGet under a tag naming the service.
        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        String latitudeCenter = preferencesManager.loadStringPreferences("latitude_center");
        String longitudeCenter = preferencesManager.loadStringPreferences("longitude_center");
        String language = Locale.getDefault().getLanguage();
        // Yandex is used only when the saved default language is "ru" and the device language is
        // "ru" or "en". A device set to "de" goes to Bing even with a Russian default.
        if (preferencesManager.loadStringPreferences("start_default_language").equals("ru")
                && (language.equals("ru") || language.equals("en"))) {
            String yandexLanguage = language.equals("ru") ? "ru_RU" : "en_US";
            String encodedQuery;
            try {
                encodedQuery = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // An encoding failure returns without sending any request.
                return;
            }
            // Yandex takes the centre as longitude,latitude in ll, while Bing below takes
            // latitude,longitude in userLocation.
            new MyTaskGet(this, "EasyMapActivity_Yandex")
                    .execute(new String[]{"http://geocode-maps.yandex.ru/1.x/?geocode=" + encodedQuery
                            + "&format=json&ll=" + longitudeCenter + "," + latitudeCenter + "&spn=5,5&lang="
                            + yandexLanguage + "&results=2"});
        } else {
            // The app name is appended to the query, so "Museum" is sent as "Museum " followed by
            // the app's name.
            String bingQuery = query + " " + getString(R.string.app_name);
            Log.d(logTag, "bing query = " + bingQuery);
            String encodedQuery;
            try {
                encodedQuery = URLEncoder.encode(bingQuery, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            new MyTaskGet(this, "EasyMapActivity_Bing")
                    .execute(new String[]{"http://dev.virtualearth.net/REST/v1/Locations/?query=" + encodedQuery
                            + "&key=" + BingKeys.getKey() + "&userLocation=" + latitudeCenter + "," + longitudeCenter
                            + "&culture=" + Locale.getDefault().getLanguage() + "&maxResults=2"});
        }
    }

    @Override
    public void setActionBarTitle() {
    }

    View upButtonView;
    ImageView leftImage;
    ImageView rightImage;

    DownloadButton downloadButton;
    Thread progressThread;
    TextView progressText;
    ProgressBar progressBar;

    LinearLayout headerLayout, footerLayout;

    /**
     * Does nothing when the list or the footer is missing; the footer reference is kept either
     * way.
     */
    private void removeDownloadFooter() {
        if (listView != null && downloadFooter != null) {
            listView.removeFooterView(downloadFooter);
        }
    }

    /**
     * Hides the up button and puts a freshly inflated download footer, whose clicks go to
     * DownloadFooterClickListener, at the end of the list.
     */
    private void addDownloadFooter() {
        // The footer added before goes first, so the list holds one footer, the one tracked.
        removeDownloadFooter();
        if (listView != null) {
            if (upButtonLayout != null) {
                upButtonLayout.setVisibility(View.GONE);
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            downloadFooter = inflater.inflate(R.layout.download_data, listView, false);
            downloadFooter.setOnClickListener(new DownloadFooterClickListener(this));
            listView.addFooterView(downloadFooter);
        }
    }

    /**
     * Sets the button to its start state and points its click behaviour at the folder
     * mapfolder/<region>-gh/ on external storage. It then begins the offline map download and
     * shows progress, which turns the button into a cancel button.
     */
    public void startDownload() {
        Log.d(logTag, "readyToDownload");
        downloadButton.setTypeAndProgress("startDownload", 0);
        File fileToSave = new File(Environment.getExternalStorageDirectory() + "/mapfolder/" + super.getRegionName() + "-gh/");
        downloadButton.setClickBehavior(this, this, fileToSave);
        downloadOfflineMap();
        showDownloadProgress();
    }

    /**
     * Keeps the progress thread bound to the bar, text and button, so onResume can tell whether
     * one is still running.
     */
    public void showDownloadProgress() {
        progressThread = progressHelper.showProgress(progressBar, progressText, downloadButton, 0);
        downloadButton.setTypeAndProgress("cancel", 0);
    }

    /**
     * When the map is not visible, shows it and switches to the offline map type, saving 2 as the
     * user's map type setting. It then marks the download rectangle and starts an
     * OfflineDownloadThread with the corner coordinates. If mapFragment is still null afterwards,
     * no download starts.
     */
    public void startOfflineDownload(String rectBoundsString, double northEastLatitude, double northEastLongitude, double southWestLatitude, double southWestLongitude) {
        if (mapFragment == null || !mapFragment.isVisible()) {
            showMap();
            mapType = "offline_map";
            myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
            applyMapType();
        }
        if (mapFragment != null) {
            mapFragment.setDownloadArea(rectBoundsString);
            OfflineDownloadThread downloadThread = new OfflineDownloadThread(
                    this, northEastLatitude, northEastLongitude, southWestLatitude, southWestLongitude, rectBoundsString);
            downloadThread.start();
        }
    }

    /**
     * Fills the list with maps instead of markers. With a MapListFirst table the data has two
     * levels: no mapIdFirst shows the first level, otherwise the MapList rows under that
     * mapIdFirst with the up button. Without that table, MapList alone is listed. If neither table
     * exists, only the download footer is added. Each table's database is closed before the next
     * one is opened.
     */
    public void loadMapList() {
        resetListView();
        listHelper.hideNoItemText();

        String mainDbFileName = new Settings().getDbFileName(this, logTag);
        SearchPoiCategoriesAdapter maps = null;
        MapListFirst mapListTableFirst = new MapListFirst(this, mainDbFileName);

        if (mapListTableFirst.isTableExistsWithoutCreating()) {
            if (mapIdFirst == null) {
                // root level;
                upButtonLayout.setVisibility(View.GONE);
                SparseArray<HashMap<String, String>> data = mapListTableFirst.select(new String[]{"map_id", "map_name"}, "map_name ASC");
                mapListTableFirst.closeDatabase();
                // The true flag marks root-level rows for SearchPoiCategoriesAdapter; both other
                // branches pass false.
                maps = new SearchPoiCategoriesAdapter(this, data, true);
            } else {
                // categories inside root;
                mapListTableFirst.closeDatabase();
                upButtonLayout.setVisibility(View.VISIBLE);
                MapList mapListTable = new MapList(this, mainDbFileName);
                SparseArray<HashMap<String, String>> data = mapListTable.select(new String[]{"map_id", "map_name"},
                        "map_id_first=?", new String[]{mapIdFirst}, "map_name ASC");
                mapListTable.closeDatabase();
                maps = new SearchPoiCategoriesAdapter(this, data, false);
            }
        } else {
            mapListTableFirst.closeDatabase();
            upButtonLayout.setVisibility(View.GONE);
            MapList mapListTable = new MapList(this, mainDbFileName);
            if (mapListTable.isTableExistsWithoutCreating()) {
                removeDownloadFooter();
                SparseArray<HashMap<String, String>> data = mapListTable.select(new String[]{"map_id", "map_name"}, "map_name ASC");
                mapListTable.closeDatabase();
                maps = new SearchPoiCategoriesAdapter(this, data, false);
            } else {
                mapListTable.closeDatabase();
                addDownloadFooter();
            }
        }
        // An empty stored hash for this app id adds the download footer even when map tables were
        // found.
        String hashKey = "sqlite_hash_" + new Settings().getAppId(this);
        String mySqliteHash = myPreferencesManager.loadStringPreferences(hashKey);
        if (mySqliteHash.isEmpty()) {
            addDownloadFooter();
        }
        listView.setDividerHeight(1);
        // maps stays null when no map table exists, and the list then gets no adapter.
        listView.setAdapter(maps);
    }

    /**
     * Loads rows with favorite=1 from the user table, ordered by id, into markersData. When there
     * are none, a toast reports it and favoritesMode is turned off, so the next getAllMarkers
     * takes the normal path.
     */
    protected SparseArray<HashMap<String, String>> loadFavorites() {
        DbManager dbLib = new UserTable(this);
        markersData = dbLib.select(new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                        "more_info_url", "favorite", "id", "map_id", "map_name", "description"},
                "favorite=?", new String[]{"1"}, null, null, "id", null);
        dbLib.closeDatabase();
        if (markersData.size() == 0) {
            Toast.makeText(this, getString(R.string.favorites_empty), Toast.LENGTH_LONG).show();
            favoritesMode = false;
        }
        return markersData;
    }

    /**
     * Picks marker columns by the sqlite version stored in the version table of dbFileName.
     * Version 2 or more gives 16 columns, including the author and rating fields. Version 1, or 0
     * when the table is missing or empty, gives the base 10.
     */
    private String[] getMarkerColumns() {
        Log.d(logTag, "mainDbFileName = " + dbFileName);
        if (dbFileName.isEmpty()) {
            dbFileName = new Settings().getDbFileName(this, logTag);
        }
        DbManager versionTable = new VersionTable(this, dbFileName);
        int sqliteVersion = 0;
        if (versionTable.isTableExists()) {
            SparseArray<HashMap<String, String>> versionMap = versionTable.select(new String[]{"sqlite"});
            if (versionMap != null && versionMap.size() != 0) {
                sqliteVersion = Integer.valueOf(versionMap.get(0).get("sqlite"));
            }
        }
        versionTable.closeDatabase();

        String[] markersColumns;
        if (sqliteVersion > 1) {
            markersColumns = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                    "favorite", "id", "map_id", "map_name", "descriptionAuthor", "website", "ratingPlus", "ratingMinus", "author", "recommended"};
        } else {
            markersColumns = new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
                    "more_info_url", "favorite", "id", "map_id", "map_name"};
        }
        return markersColumns;
    }

    /**
     * Builds the marker set from the easy search table. Rows with a map_id expand to every marker
     * of that map; rows without one are user points kept as they are. Keys are appended as
     * data.size(), so they run 0..n-1 in order. An analytics event records whether anything was
     * found.
     */
    private SparseArray<HashMap<String, String>> loadSearchResults() {
        SparseArray<HashMap<String, String>> data = new SparseArray<>();
        hideSearchView();
        String mapId;
        EasySearchTable easySearchTable = new EasySearchTable(this);
        SparseArray<HashMap<String, String>> searchMaps = easySearchTable.select(easySearchTable.ALL_COLUMNS);
        easySearchTable.closeDatabase();

        for (int i = 0; i < searchMaps.size(); i++) {
            HashMap<String, String> map = searchMaps.get(i);
            mapId = map.get("map_id");
            if (mapId != null && !mapId.equals("")) {
                // Each search row with a map_id opens a new markers table and repeats the
                // version-table lookup.
                MarkersTable markersTable = new MarkersTable(this, dbFileName);
                SparseArray<HashMap<String, String>> tmpData = markersTable.select(getMarkerColumns(),
                        "map_id=?", new String[]{mapId}, null, null, "id", null);
                markersTable.closeDatabase();

                for (int j = 0; j < tmpData.size(); j++) {
                    data.append(data.size(), tmpData.get(j));
                }
            } else { // userPoints;
                // Drops the search table's own columns and adds empty values for marker-only
                // columns, so user points look like marker rows to the adapter.
                map.remove("_id");
                map.remove("is_history");
                map.put("icon_url", "");
                map.put("more_info_url", "");
                map.put("favorite", "");
                map.put("map_name", "");
                data.append(data.size(), map);
            }
        }

        if (data.size() == 0) {
            sendEvent("easy search", "finished search failed", "all points on map");
        } else {
            sendEvent("easy search", "finished search success", "all points on map");
        }
        return data;
    }

    public void setFromSearchServerId(String fromSearchServerId) {
        this.fromSearchServerId = fromSearchServerId;
    }

    public void setMapId(String mapId) {
        selectedMapId = mapId;
    }

    /**
     * Chooses the marker source: favorites first, then saved search results, otherwise markers for
     * the selected ids. Returns null when the markers table does not exist, and also when no id is
     * selected.
     */
    @Override
    public SparseArray<HashMap<String, String>> getAllMarkers() {
        Log.d(logTag, "getAllMarkers");
        if (favoritesMode) {
            markersData = loadFavorites();
            return markersData;
        } else if (showAllPoints) {
            markersData = loadSearchResults();
            return markersData;
        } else {
            String[] markersColumns = getMarkerColumns();
            DbManager markersTable = new MarkersTable(this, dbFileName);

            if (!markersTable.isTableExistsWithoutCreating()) {
                markersTable.closeDatabase();
                return null;
            }

            // Marker data is present, so the download footer is taken off the list.
            if (listView != null && downloadFooter != null) {
                listView.removeFooterView(downloadFooter);
            }

            DbManager userTable = new UserTable(this);
            String[] userPointsColumns = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name"};

            SparseArray<HashMap<String, String>> fromGoogleSearch = null;
            // A selected server id is looked up in the user table first and only then in the
            // markers table; the two lookups use different column sets.
            if (selectedServerId != null) {
                fromGoogleSearch = userTable.select(userPointsColumns, "server_id=?", new String[]{selectedServerId}, null, null, "id", null);
                if (fromGoogleSearch.size() == 0) {
                    fromGoogleSearch = markersTable.select(markersColumns, "server_id=?", new String[]{selectedServerId}, null, null, "id", null);
                }
            }

            // Cleared so that no earlier marker set survives when no id is selected.
            markersData = null;
            if (fromSearchServerId != null) {
                Log.d(logTag, "fromSearchServerId = " + fromSearchServerId);
                markersData = userTable.select(userPointsColumns, "server_id=?", new String[]{fromSearchServerId}, null, null, "id", null);
                if (markersData.size() == 0) {
                    markersData = markersTable.select(markersColumns, "server_id=?", new String[]{fromSearchServerId}, null, null, "id", null);
                }
                Log.d(logTag, "data.size() = " + markersData.size());
            }

            // When set, this replaces any rows loaded for fromSearchServerId.
            if (selectedMapId != null) { // search result, find all markers in map
                Log.d(logTag, "mapId");
                markersData = markersTable.select(markersColumns, "map_id=?", new String[]{selectedMapId}, null, null, "id", null);
                Log.d(logTag, "mapId data.size() = " + markersData.size());
            }

            // Only the first row of the selected-point lookup is appended to an existing set; with
            // no set yet, all its rows become the set. For example, a map with 5 markers plus a
            // matching user point gives 6 rows.
            if (fromGoogleSearch != null && fromGoogleSearch.size() > 0) {
                if (markersData != null) {
                    markersData.append(markersData.size(), fromGoogleSearch.get(0));
                } else {
                    markersData = fromGoogleSearch;
                }
            }

            markersTable.closeDatabase();
            userTable.closeDatabase();

            if (markersData != null) {
                Log.d(logTag, "data.size() = " + markersData.size());
            } else {
                Log.d(logTag, "data = null");
            }

            return markersData;
        }
    }

    /**
     * Clears every selection and favorites mode and drops the adapter, so onResume stops
     * refreshing old markers. The current map ids move to the previous fields only when non-null,
     * so two resets in a row keep the last real selection. showAllPoints is left unchanged.
     */
    public void resetState() {
        markersAdapter = null;
        if (selectedMapId != null) {
            previousMapId = selectedMapId;
        }
        if (mapIdFirst != null) {
            previousMapIdFirst = mapIdFirst;
        }
        selectedServerId = null;
        fromSearchServerId = null;
        selectedMapId = null;
        mapIdFirst = null;
        favoritesMode = false;
    }

    /**
     * Any other request code is ignored. For RESULT_OK the existing adapter is refreshed without a
     * null check, so markersAdapter must be set by then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != detailsRequestCode) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            markersAdapter.refreshListView(getSortedMarkers(currentLocation));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTag() {
        TAG = "EasyMapActivity";
    }

    /**
     * Runs the parent setup first, then sets the database name, search helper, toolbar with drawer
     * and search listeners, and finally the up button view. The up button is inflated against
     * listView only for layout parameters; onLocationReady attaches it later as a list header.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbFileName = new Settings().getDbFileName(this, logTag);
        searchHelper = new EasyMapSearchHelper(this);
        searchResultsContainer = (LinearLayout) findViewById(R.id.easy_map_search_results_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Raises the toolbar above sibling views in its parent so overlapping content does not
            // cover it.
            toolbar.bringToFront();
        }
        setSupportActionBar(toolbar);

        setupDrawer(toolbar);
        toolbarSearch = new EasyMapToolbarSearch(this, toolbar);
        toolbarSearch.toolbarSearchView.setOnFocusChangeListener(new SearchFocusListener(this));
        toolbarSearch.toolbarSearchView.setOnEditorActionListener(new SearchEditorActionListener(this));
        toolbarSearch.toolbarSearchView.addTextChangedListener(new SearchTextWatcher(this));

        LayoutInflater upButtonInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        upButtonView = upButtonInflater.inflate(R.layout.up_button, listView, false);
        upButtonLayout = (LinearLayout) upButtonView.findViewById(R.id.up_button_layout);
    }

    /**
     * Syncs the drawer indicator with the drawer's state after any restored state has been
     * applied.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Refreshes an existing marker list with the current location and applies the theme colour and
     * home-as-up to the action bar. It restarts the download progress display unless a progress
     * thread is still alive.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (markersAdapter != null) {
            markersAdapter.refreshListView(getSortedMarkers(currentLocation));
        }

        ActionBar ab = getSupportActionBar();
        ThemeColor themeColor = new ThemeColor(this);
        if (ab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ab.setBackgroundDrawable(new ColorDrawable(themeColor.getTitleColor()));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if (progressThread == null || !progressThread.isAlive()) {
            progressThread = progressHelper.showProgress(progressBar, progressText, downloadButton, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_search, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the first chance at the item. Search shows the toolbar search view;
     * favorites switches on favoritesMode and refreshes the markers. Handled items still fall
     * through to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_bar_search:
                toolbarSearch.displaySearchView(true);
                break;
            case R.id.action_bar_favorites:
                favoritesMode = true;
                refreshMarkers(true, true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideSearchView() {
        toolbarSearch.displaySearchView(false);
    }

    /**
     * Clears the selection and favorites mode, then sets showAllPoints so the refresh loads the
     * saved search results through getAllMarkers.
     */
    public void reloadFavorites() {
        resetState();
        showAllPoints = true;
        refreshMarkers(true, true);
    }

    // inserts an empty cell before every seventh position;
    private MarkersSorted[] insertSeparators(MarkersSorted[] markersSorted) {
        // Worked example for 10 markers: separatorsNeed is 11, emptyCells 2 and the array length
        // 12. Separators sit at 0 and 7, markers 0..5 at 1..6 and markers 6..9 at 8..11. Empty
        // input still gives one separator cell.
        int separatorsNeed = markersSorted.length + markersSorted.length / 7;
        int emptyCells = separatorsNeed / 7 + 1;
        MarkersSorted[] markersWithSeparators = new MarkersSorted[markersSorted.length + emptyCells];
        int j = 0;
        boolean addSeparator = emptyCells != 0;
        for (int i = 0; i < markersWithSeparators.length; i++) {
            if (i % 7 == 0 && addSeparator) {
                markersWithSeparators[i] = new MarkersSorted(null, 0, false);
                j++;
                emptyCells--;
                if (emptyCells == 0) {
                    addSeparator = false;
                }
            } else {
                // j counts the separators placed so far, so i - j is the next unused marker.
                markersWithSeparators[i] = markersSorted[i - j];
            }
        }
        return markersWithSeparators;
    }
}
