/*
 * Shows one page per map marker in a swipeable pager and opens it on the marker named by the
 * launching intent. Subclasses supply the marker rows through getAllMarkers. onCreate sorts these
 * rows with MapHelper.sortData, using the device location, into sortedData, and attaches the pager
 * adapter. The adapter reads sortedData, records each fragment it builds in registeredFragments
 * and calls downloadJSON for that page. loadMyView hands an object to the page at a given position
 * only while that page is registered.
 */
package com.beldario.appid552.map_module.contact_page;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.theme.ThemeColor;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.helper.TipLeftRightActivity;
import com.beldario.appid552.map_module.MapHelper;
import com.beldario.appid552.map_module.MarkersSorted;
import com.beldario.appid552.map_module.MyLocationManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ContactPageActivity extends SubActivity {

    final String LOG_TAG = "ContactPageActivity";
    ViewPager mPager;
    String mapId = "", serverId = "";
    /**
     * currentPosition is overwritten by the adapter each time it builds a page, so after
     * neighbouring pages are prebuilt it may hold a page other than the one on screen.
     */
    int itemId = 0, currentPosition = 0, currentVersion = 0;
    Location currentLocation = null;
    String mainDbFileName;
    WeakReference<MyLocationManager> myLocationManagerWeakReference;
    MarkersSorted[] sortedData;
    /**
     * Keyed by pager position; the adapter adds entries as pages are built and removes them as
     * pages are destroyed.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    /**
     * Set by the adapter's getItem to the page it created most recently.
     */
    public ContactPageFragment cpf;
    public Object object;


    /**
     * Linear scan for the row whose "id" value equals itemId; when nothing matches it returns 0,
     * so the pager opens on the first page.
     */
    private int getPositionById(int itemId) { // get the number in the list of markers
        for (int i = 0; i < sortedData.length; i++) {
            if (Integer.valueOf(sortedData[i].item.get("id")) == itemId)
                return i;
        }
        return 0;
    }

    /**
     * Rows without "server_id" are skipped, the first match wins, and with no match the result
     * falls back to position 0.
     */
    private int getPositionByServerId(String serverId) { // get the number in the list of markers
        for (int i = 0; i < sortedData.length; i++) {
            String serverIdFromArray = sortedData[i].item.get("server_id");
            if ((serverIdFromArray != null) && (serverIdFromArray.equals(serverId)))
                return i;
        }
        return 0;
    }

    /**
     * The tip screen is started only while the stored "tip_contact_page" value is 0.
     */
    private void showTip() {
        MyPreferencesManager mpm = new MyPreferencesManager(this);
        Intent intent = new Intent(ContactPageActivity.this, TipLeftRightActivity.class);
        if (mpm.loadIntPreferences("tip_contact_page") == 0) {
            intent.putExtra("tip_key", TipLeftRightActivity.CONTACT_PAGE);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.contact_page, null, false);
        // Inserted as the drawer's first child, ahead of any views it already holds.
        mDrawer.addView(contentView, 0);

        Settings set = new Settings();
        mainDbFileName = set.getDbFileName(this, LOG_TAG);

        Intent intent = getIntent();
        mapId = intent.getStringExtra("map_id");
        // A missing "id" extra reads as 0, while -1 selects the lookup by server id further down.
        itemId = intent.getIntExtra("id", 0);
        serverId = intent.getStringExtra("server_id");

        myLocationManagerWeakReference = new WeakReference<MyLocationManager>(new MyLocationManager(this, LOG_TAG));
        // onStop checks the weak reference for null before disconnecting, because the manager may
        // since have been collected.
        currentLocation = myLocationManagerWeakReference.get().getLocation();

        SparseArray<HashMap<String, String>> allMarkersList = getAllMarkers();
        // The tip appears only when there are at least two markers, since a single page gives
        // nothing to swipe to.
        if ((allMarkersList != null) && (allMarkersList.size() > 1)) showTip();

        MapHelper mh = new MapHelper(myPreferencesManager);
        // The indices of sortedData are the pager positions, and the adapter's page count is its
        // length.
        sortedData = mh.sortData(currentLocation, allMarkersList);
        // The pager is set up only when at least one marker exists; otherwise mPager stays null,
        // which onActivityResult checks.
        if ((allMarkersList != null) && (allMarkersList.size() > 0)) {
            mPager = (ViewPager) findViewById(R.id.contact_page_pager);
            ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(this, getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // For example, id 12 selects the row whose "id" is "12", while id -1 with server_id
            // "s7" selects the row whose "server_id" is "s7".
            if (itemId != -1)
                currentPosition = getPositionById(itemId);
            else
                currentPosition = getPositionByServerId(serverId);
            Log.d(LOG_TAG, "currentPosition= " + currentPosition);
            // This has to follow setAdapter, because the pager can only jump to a page once it has
            // an adapter.
            mPager.setCurrentItem(currentPosition);
            ThemeColor tc = new ThemeColor(this);
            PagerTabStrip headerStrip = (PagerTabStrip) mPager.findViewById(R.id.contact_page_strip);
            headerStrip.setDrawFullUnderline(true);
            headerStrip.setTabIndicatorColor(tc.getTitleColor());
            headerStrip.setBackgroundColor(Color.WHITE);
            headerStrip.setNonPrimaryAlpha(0.5f);
            headerStrip.setTextColor(tc.getTitleColor());
            // The tab text is 12dp.
            headerStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    /**
     * Uses currentPosition, which instantiateItem sets just before calling this, and runs
     * MyTaskGet for that position only when the row's "more_info_url" is present and non-empty.
     */
    public void downloadJSON() {
        String more_info_url = sortedData[currentPosition].item.get("more_info_url");
        MyTaskGet myTaskGet = new MyTaskGet(ContactPageActivity.this, LOG_TAG, currentPosition, null);
        if ((more_info_url != null) && (more_info_url.equals("") == false))
            myTaskGet.execute(more_info_url);
    }

    /**
     * Returns the "_data" column of the first row for a content Uri, falls back to the Uri's own
     * path when the query gives no cursor, and returns null for a null Uri.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            Cursor cursor = managedQuery(uri, new String[]{"_data"}, null, null,
                    null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow("_data");
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } else
                path = uri.getPath();
        }
        return path;
    }

    /**
     * Gives null for any position whose page is not currently built.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * Stores obj in the field even when no page is registered, then forwards it only when both obj
     * and the page at that position exist; the local cpf shadows the field.
     */
    public void loadMyView(Object obj, int position) {
        object = obj;
        ContactPageFragment cpf = (ContactPageFragment) getRegisteredFragment(position);
        if ((object != null) && (cpf != null)) cpf.loadMyView(object);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each row maps field names to string values; the fields read here are "id", "server_id" and
     * "more_info_url", and onCreate treats a null result like an empty one.
     */
    protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

    public void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (myLocationManagerWeakReference.get() != null) myLocationManagerWeakReference.get().disconnectClient();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "requestCode= " + requestCode);
        // Request 799 with RESULT_OK passes the returned Uri through getPath.
        if (requestCode == 799) {
            Log.d(LOG_TAG, "resultCode= " + resultCode);
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "data= " + data);
                getPath(data.getData());
            }
        }
        // Request 5644 calls getAllMarkers again without assigning the result, so sortedData and
        // the page count stay as onCreate built them.
        if ((requestCode == 5644) && (resultCode == RESULT_OK)) {
            Log.d(LOG_TAG, "RESULT_OK");
            getAllMarkers();
            // The page on screen is refreshed; there is none when no marker was found or before
            // the pager has built its pages.
            Fragment page = mPager == null ? null : getRegisteredFragment(mPager.getCurrentItem());
            if (page != null) ((ContactPageFragment) page).refreshText();
        }
    }


}
