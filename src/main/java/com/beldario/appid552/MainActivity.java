/*
 * Main screen: inflates its layout into the drawer inherited from SubActivity, wires a drawer
 * toggle, sizes and fills a top banner, titles the action bar, and may open an update dialog or a
 * one-time popup. The banner, author and title values come from stored preferences read through
 * myPreferencesManager. The location manager is created in onCreate and then follows the
 * lifecycle: updates start in onResume, stop in onPause, and the client is disconnected in onStop.
 * The drawer toggle must exist before onPostCreate and onConfigurationChanged use it, and onCreate
 * ensures this by calling setupDrawerToggle.
 */
package com.beldario.appid552;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.images.PicassoCache;
import com.beldario.appid552.map_module.MyLocationManager;
import com.beldario.appid552.start.PopUpActivity;

public class MainActivity extends SubActivity {
    /**
     * Held for the screen's life: it is the listener its location updates are registered with.
     */
    MyLocationManager locationManager;

    /**
     * Static, so the popup opens at most once per process across every MainActivity instance; it
     * is set before the launch.
     */
    public static boolean popupShown = false;

    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Stays empty until setTag fills it; setActionBarTitle builds its preference key from it.
     */
    String appId = "";

    public MainActivity() {
    }

    private void setupDrawerToggle() {
        // Both accessibility descriptions reuse the action_settings string.
        drawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
        //This is necessary to change the icon of the Drawer Toggle upon state change.
        mDrawer.setDrawerListener(drawerToggle);
    }

    /**
     * Opens PopUpActivity only if the user has not opted out, it has not opened yet in this
     * process, the device is online, and the offline_map_access preference is 0.
     */
    private void showPopUpIfNeeded() {
        boolean dontShow = myPreferencesManager.loadBooleanPreferences(PopUpActivity.dontShowKey);
        Helper helper = new Helper(this);
        boolean isInternetAvailable = helper.isInternetAvailable();
        int offlineAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
        if (!dontShow && !popupShown && isInternetAvailable && (offlineAccess == 0)) {
            popupShown = true;
            Intent intent = new Intent(this, PopUpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The banner's height is half the screen width, so a 1080-pixel-wide screen gives a full-width
     * image 540 pixels tall.
     */
    @SuppressLint("NewApi")
    public void setupBanner() {
        TextView authorTV = (TextView) findViewById(R.id.main_banner_author);
        if (authorTV != null) {
            authorTV.setText(myPreferencesManager.loadStringPreferences("banner_author"));
        }

        Display display = getWindowManager().getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        width /= 2;
        ImageView imageView = (ImageView) findViewById(R.id.main_banner);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
        String url = myPreferencesManager.loadStringPreferences("top_banner_url");

        // With an empty URL the image view is sized but no picture is loaded into it.
        if (!url.equals("")) {
            PicassoCache.getPicassoInstance(this).load(url).into(imageView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes reach the toggle only from HONEYCOMB up, the same guard used in
        // onPostCreate and onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        locationManager = new MyLocationManager(this, "");
        String updateUrl = getIntent().getStringExtra("update_url");
        // Defaults to 0 when the launching intent carries no account_version.
        int accountVersion = getIntent().getIntExtra("account_version", 0);
        // The update dialog appears only when the intent carries a non-empty update_url.
        if (updateUrl != null && !updateUrl.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.start_have_update));
            builder.setPositiveButton(getString(R.string.default_download), new UpdateClickListener(this, accountVersion, updateUrl));
            builder.setNegativeButton(getString(R.string.default_cancel), new DismissListener(this));
            builder.show();
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_main, null, false);
        // Index 0 puts the content view before the drawer's existing children, since a drawer
        // layout expects its main content as the first child.
        mDrawer.addView(contentView, 0);
        setupDrawerToggle();
        setupBanner();
        setActionBarTitle();
        showPopUpIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Method triggered when a Menu Option has been selected
     *
     * @see Menu
     * @see MenuItem
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //check is drawerToggle available (depend on Android version)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && drawerToggle != null) {
            //check is toggle event?
            if (drawerToggle.onOptionsItemSelected(item)) {
                // The toggle consumed the press, typically the home icon opening or closing the
                // drawer.
                return true;
            }
        }
        // Handle action buttons
        switch (item.getItemId()) {
            // No item ids are handled here; every other item goes to SubActivity.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (locationManager != null) {
            locationManager.stopPeriodicUpdates();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // sync the drawer toggle state
            drawerToggle.syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager != null) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        if (locationManager != null) {
            // Disconnects the location client once the screen is no longer visible.
            locationManager.disconnectClient();
        }
    }

    @Override
    public void setActionBarTitle() {
        // The key ends with appId, so with an id of 7 the title comes from
        // region_bind_activity_name_7.
        String actionBarTitle = myPreferencesManager.loadStringPreferences("region_bind_activity_name_" + appId);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(actionBarTitle); // set the top title
        }
    }

    @Override
    public void setTag() {
        // Builds TAG from the app id read through Settings and keeps that id in appId for the
        // title key.
        Settings settings = new Settings();
        appId = settings.getAppId(this);
        TAG = "MainActivity" + appId;
    }
}
