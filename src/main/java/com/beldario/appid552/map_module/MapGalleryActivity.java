/*
 * Shows a swipeable picture gallery and can add the place shown to the user's route. Pictures come
 * either from arrays in the launching intent, which hides the add button, or from a server request
 * whose JSON loadMyView turns into parallel arrays plus server ids. In that second mode the page
 * to open is the one saved in onPause. Each page change updates currentServerId, the counter and
 * the button state. Adding copies the matching marker or user point into the route points of the
 * app's route, which is created first if the app has none. ScreenSlidePagerAdapter reads the
 * picture arrays directly from this activity.
 */
package com.beldario.appid552.map_module;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.RoutePointsTable;
import com.beldario.appid552.database.RouteTable;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.promo.PromoKind;
import com.beldario.appid552.promo.PromoProvider;
import com.beldario.appid552.theme.ThemeColor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MapGalleryActivity extends SubActivity {

    MarkersTable markersTable;
    RoutePointsTable routePointsTable;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Parallel arrays indexed by page number. The adapter reads all four at one position, so each
     * must be at least as long as picsUrls.
     */
    String[] picsUrls;
    String[] picsAuthors;
    String[] picsNames;
    String[] picsLicenses;
    /**
     * Page to open first: the intent's "pic_position", or the saved page in server mode.
     */
    int myPosition;
    /**
     * True when the pictures come from the server; only then are serverIds filled and the add
     * button shown.
     */
    public boolean isAllPicsMode = false;
    ProgressBar pb;
    TextView pageCounterTv, nameTv;
    Button addToRoute;
    /**
     * The page on screen, written when a page is selected and saved in onPause as the resume page.
     */
    int lastPicNumber = 0;
    /**
     * Filled only by loadMyView, so in intent mode it stays null and currentServerId stays "".
     */
    String[] serverIds;
    String currentServerId = "";
    int mainColor = 0;
    String appId = "";
    /**
     * Written as a side effect of isPointInRoute and shown in the name label and the result
     * toasts.
     */
    String currentName = "";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_gallery_activity);

        appId = new Settings().getAppId(this);

        mainColor = new ThemeColor(this).getTitleColor();

        routePointsTable = new RoutePointsTable(this);
        // The table is created before anything selects from it, because checkBtn and addToRoute
        // query it.
        routePointsTable.createTableIfNotExists();

        // Kept open for the whole activity for isPointInRoute and closed in onDestroy.
        markersTable = new MarkersTable(this, new Settings().getDbFileName(this, "MapGalleryActivity"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        // The no-internet note only appears; loading still goes ahead.
        TextView noInternet = (TextView) findViewById(R.id.map_gallery_activity_no_internet);
        if (noInternet != null) {
            Helper helper = new Helper(this);
            if (!helper.isInternetAvailable()) {
                noInternet.setVisibility(View.VISIBLE);
            }
        }

        pb = (ProgressBar) findViewById(R.id.gallery_pb);

        pageCounterTv = (TextView) findViewById(R.id.gallery_pages_counter);
        nameTv = (TextView) findViewById(R.id.gallery_page_name);
        addToRoute = (Button) findViewById(R.id.gallery_to_route);
        addToRoute.setBackgroundColor(mainColor);
        addToRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("gallery", "add to route", "click");
                // currentServerId is "" until a page with a server id has been shown, and ""
                // passes the null check.
                addToRoute(currentServerId);
            }
        });

        picsUrls = getIntent().getStringArrayExtra("pics_urls");
        picsAuthors = getIntent().getStringArrayExtra("pics_authors");
        picsNames = getIntent().getStringArrayExtra("pics_names");
        picsLicenses = getIntent().getStringArrayExtra("pics_licenses");
        myPosition = getIntent().getIntExtra("pic_position", 0);

        // Intent arrays with at least one URL open the gallery at once; a null or empty array
        // switches to server mode.
        if (picsUrls != null && picsUrls.length != 0) {
            isAllPicsMode = false;
            initPager();
        } else {
            isAllPicsMode = true;

            myPosition = myPreferencesManager.loadIntPreferences("last_pic_gallery_" + appId);
            // The pager is built later, in loadMyView, once the response has been parsed.
            loadPicsByUrl();
        }

        if (isAllPicsMode) {
            addToRoute.setVisibility(View.VISIBLE);
        } else {
            addToRoute.setVisibility(View.GONE);
        }

        loadAds();

    }

    /**
     * Makes sure the app has a route, checks for a duplicate and copies the point into
     * route_points with the next order number. The point is looked up first among markers and then
     * among user points.
     */
    final void addToRoute(String serverId) {
        if (serverId == null) {
            Toast.makeText(this, "Error. Server id is null.", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "error", "server id is null");
            return;
        }
        RouteTable r = new RouteTable(this);
        r.createTableIfNotExists();
        String appId = new Settings().getAppId(this);
        Log.d("MapGalleryActivity", "app id = " + appId);
        if (appId.equals("")) {
            Toast.makeText(this, "Error. App id is null.", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "error", "appId is empty");
            return;
        }

        /*create Route if necessary*/
        SparseArray<HashMap<String, String>> tmpRr = r.select(new String[]{"id"}, "app_id=?", new String[]{appId});
        Log.d("MapGalleryActivity", "userRoutes.size() = " + tmpRr.size());
        if (tmpRr.size() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", "Day 1");
            cv.put("type", "user");
            cv.put("app_id", appId);
            r.insert(cv);
        }


        /*get route id*/
        String id = "";
        // Selects again so a freshly inserted route's id is found; the id is taken from the entry
        // under key 0.
        SparseArray<HashMap<String, String>> data = r.select(new String[]{"id"}, "app_id=?", new String[]{appId});
        if (data.size() > 0) {
            id = data.get(0).get("id");
        } else {
            sendEvent("gallery", "error", "id is empty");
            return;
        }
        r.closeDatabase();

        String currentFileName = new Settings().getDbFileName(this, "MapGalleryActivity");


        //write to the database
        if (routePointsTable == null) {
            Toast.makeText(MapGalleryActivity.this, "Error. Db is empty", Toast.LENGTH_SHORT);
            return;
        }

        /*check duplicate by server id*/
        SparseArray<HashMap<String, String>> isExistRecords = routePointsTable.select(new String[]{"id"}, "server_id=?", new String[]{serverId});
        if (isExistRecords.size() != 0) {
            Log.d("MapGalleryActivity", "data = " + isExistRecords.get(0));
            Toast.makeText(MapGalleryActivity.this, getString(R.string.the_location) + " " + currentName + " " + getString(R.string.has_already_been_added_to_your_route), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] fields = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "author", "gallery_author", "gallery", "user_point", "address", "description", "tel_ext", "website", "email", "opening_hours", "descriptionAuthor", "descriptionUrl", "ratingPlus", "ratingMinus"};

        // A local table on the same file, which hides the field and is closed right after the
        // select.
        MarkersTable markersTable = new MarkersTable(this, currentFileName);
        SparseArray<HashMap<String, String>> record = markersTable.select(fields, "server_id=?", new String[]{serverId});
        markersTable.closeDatabase();
        if (record != null && record.size() > 0) {
            ContentValues cv = new ContentValues();
            // Every selected column is copied as-is. map_id, route_id and my_order are then
            // overwritten.
            for (Map.Entry<String, String> entry : record.get(0).entrySet())
                cv.put(entry.getKey(), entry.getValue());
            cv.put("map_id", id);
            cv.put("route_id", cv.getAsString("map_id"));
            // The new point goes after the highest order number in this route.
            cv.put("my_order", getMaxOrderId(id));
            routePointsTable.insert(cv);
            showSuccessToast();
            checkBtn();
        } else {
            /*user point*/
            UserTable ut = new UserTable(this);
            // User points are searched only when the user table's version is 1 or higher.
            if (ut.getVersion() >= 1) {
                record = ut.select(UserTable.allUserColumns, "server_id=?", new String[]{serverId});
                ut.closeDatabase();
                if (record.size() > 0) {
                    ContentValues cv = new ContentValues();
                    for (Map.Entry<String, String> entry : record.get(0).entrySet())
                        cv.put(entry.getKey(), entry.getValue());
                    cv.put("map_id", id);
                    cv.put("route_id", cv.getAsString("map_id"));
                    cv.put("my_order", getMaxOrderId(id));
                    routePointsTable.insert(cv);
                    showSuccessToast();
                    checkBtn();
                    return;
                }
            }
            // Reached when neither the markers nor the user table has the server id.
            Toast.makeText(MapGalleryActivity.this, "Error. Server id not found.", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "error", "server id not found");
        }


    }

    /**
     * Grays the button when the current point is already in a route and uses the theme color
     * otherwise. The name label is refreshed because isPointInRoute has just reset currentName.
     */
    final void checkBtn() {
        if (isAllPicsMode) {
            if (isPointInRoute(currentServerId)) {
                addToRoute.setBackgroundColor(Color.GRAY);
            } else {
                addToRoute.setBackgroundColor(mainColor);
            }
            nameTv.setText(currentName);
        }
    }

    /**
     * Returns one more than the largest my_order among the route's points. Orders 0, 2 and 5 give
     * 6, no rows give 0, and an unparseable value counts as 0.
     */
    private int getMaxOrderId(String mapId) {
        int maxId = 0;
        SparseArray<HashMap<String, String>> records = routePointsTable.select(new String[]{"my_order"}, "map_id=?", new String[]{mapId});
        int size = records.size();
        if (size == 0) {
            return 0;
        } else {
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> map = records.get(i);
                int val = 0;
                try {
                    val = Integer.parseInt(map.get("my_order"));
                } catch (Exception ex) {
                }
                if (val > maxId) {
                    maxId = val;
                }
            }
            return maxId + 1;
        }
    }

    /**
     * getCount reads picsUrls.length, so picsUrls must be non-null before the adapter is set.
     */
    private void initPager() {
        mPager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(this, getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                lastPicNumber = position;
                if (serverIds != null && serverIds.length > position) {
                    currentServerId = serverIds[position];
                }
                // The activation event fires each time the eleventh page is selected.
                if (position == 10) {
                    sendEvent("activation", "gallery", "load");
                }
                // The counter is 1-based: the first of 12 pages shows "(1/12)".
                pageCounterTv.setText(String.format("(%d/%d)", position + 1, picsUrls.length));
                checkBtn();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // If myPosition is outside the array, this block is skipped and the pager opens at page 0
        // with the counter and button not yet set. Otherwise the counter starts at 1, which is
        // right for page 0, and selecting a later page runs onPageSelected, which sets it again.
        if (picsUrls != null && picsUrls.length > myPosition) {
            pageCounterTv.setText(String.format("(%d/%d)", 1, picsUrls.length));
            mPager.setCurrentItem(myPosition);
            if (serverIds != null && serverIds.length > myPosition) {
                currentServerId = serverIds[myPosition];
            }
            checkBtn();
        }
    }


    @Override
    public void setActionBarTitle() {
    }

    /**
     * Returns true only when a route point has this server id. Along the way currentName is set
     * from that point, or else from the marker, and left "" when neither matches.
     */
    private boolean isPointInRoute(String serverId) {
        boolean res = false;
        currentName = "";
        SparseArray<HashMap<String, String>> source = routePointsTable.select(new String[]{"name"}, "server_id=?", new String[]{serverId});

        if (source.size() > 0) {
            res = true;
            currentName = source.get(0).get("name");
        } else {
            SparseArray<HashMap<String, String>> o = markersTable.select(new String[]{"name"}, "server_id=?", new String[]{serverId});
            if (o.size() > 0) {
                currentName = o.get(0).get("name");
            }
        }
        return res;
    }

    private void loadAds() {
        RelativeLayout adsLayout;
        adsLayout = (RelativeLayout) findViewById(R.id.gallery_adView);
        PromoProvider promo = new PromoProvider();
        // A banner is added only when online maps are allowed and setupBannerAd says to show one;
        // otherwise the ad area is hidden.
        if (promo.canUseOnlineMaps(this, myPreferencesManager)) {
            AdView adview = new AdView(this);
            adview.setAdSize(AdSize.BANNER);
            boolean isShow = promo.setupBannerAd(adview, myPreferencesManager, PromoKind.GALLERY);
            if (adsLayout != null) {

                if (isShow) {
                    adsLayout.setVisibility(View.VISIBLE);
                    adsLayout.addView(adview);
                    AdRequest adReq = new AdRequest.Builder().addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5").build();
                    adview.loadAd(adReq);
                } else {
                    adsLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (adsLayout != null) {
                adsLayout.setVisibility(View.GONE);
            }
        }
    }

    private void loadPicsByUrl() {
        // No request is sent without an app id, so the gallery stays empty.
        if (appId.equals("")) {
            return;
        }
        // The default locale's language code, such as "de", selects the language of the answer.
        String currentLanguage = Locale.getDefault().getLanguage();
        String urlString = "http://api.maps.example/api.php?action=getPics&lang=" + currentLanguage + "&appId=" + appId;
        MyTaskGet myTaskGet = new MyTaskGet(this, "MapGalleryActivity", pb);
        myTaskGet.execute(urlString);
    }

    @Override
    public void setTag() {
        TAG = "MapGalleryActivity";
    }

    private void showSuccessToast() {
        Toast.makeText(MapGalleryActivity.this, getString(R.string.the_location) + " " + currentName + " " + getString(R.string.has_been_added_to_your_route_successfully), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tables opened in onCreate are closed here; the tables that addToRoute opens itself
        // are closed there.
        routePointsTable.closeDatabase();
        markersTable.closeDatabase();
    }

    /**
     * Expects a JSONObject with a "gallery" array. Each entry fills one slot of every array, and a
     * missing key gives "".
     */
    public void loadMyView(Object o) {
        try {
            if (o != null) {

                JSONArray gallery = (JSONArray) ((JSONObject) o).get("gallery");

                if (gallery != null && gallery.size() > 0) {
                    // Each array is the same size as the gallery, so the adapter and serverIds
                    // stay in step.
                    picsUrls = new String[gallery.size()];
                    picsAuthors = new String[gallery.size()];
                    picsLicenses = new String[gallery.size()];
                    picsNames = new String[gallery.size()];
                    serverIds = new String[gallery.size()];

                    for (int i = 0; i < gallery.size(); i++) {
                        JSONObject tmpObject = (JSONObject) gallery.get(i);

                        // A null entry ends parsing without building the pager, leaving the arrays
                        // partly filled.
                        if (tmpObject == null) {
                            return;
                        }
                        Object object = tmpObject.get("picture_url");
                        if (object != null) {
                            picsUrls[i] = object.toString();
                        } else {
                            picsUrls[i] = "";
                        }

                        object = tmpObject.get("author");
                        if (object != null) {
                            picsAuthors[i] = object.toString();
                        } else {
                            picsAuthors[i] = "";
                        }

                        object = tmpObject.get("pictureLicense");
                        if (object != null) {
                            picsLicenses[i] = object.toString();
                        } else {
                            picsLicenses[i] = "";
                        }

                        // The "picLink" value becomes the page name passed to the fragment.
                        object = tmpObject.get("picLink");
                        if (object != null) {
                            picsNames[i] = object.toString();
                        } else {
                            picsNames[i] = "";
                        }

                        object = tmpObject.get("server_id");
                        if (object != null) {
                            serverIds[i] = object.toString();
                        } else {
                            serverIds[i] = "";
                        }
                    }
                    initPager();
                } else {
                    sendEvent("gallery", "no photo", appId);
                    Toast.makeText(MapGalleryActivity.this, "No photos for this location", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(MapGalleryActivity.this, "Gallery error", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "load my view error", appId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The key includes the app id, so each app resumes its own page; it is read back only in
        // server mode.
        myPreferencesManager.saveIntPreferences("last_pic_gallery_" + appId, lastPicNumber);
    }
}
