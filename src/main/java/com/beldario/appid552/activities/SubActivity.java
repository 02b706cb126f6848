/*
 * Builds the frame that every screen shares. onCreate sets the drawer layout, lets the subclass
 * set TAG, titles the bar and fills the left menu from the cached JSON. It also counts starts for
 * the rating prompt and loads an interstitial unless the purchase flag or an empty ad unit rules
 * it out. Each menu row keeps its JSON object, so a tap passes that row's type, value and title to
 * IntentChooser. Analytics events are sent on their own thread.
 */
package com.beldario.appid552.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.IntentChooser;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.helper.SubInterface;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: a DrawerLayout with the left menu (subclasses add their content at
 * index 0 or set their own content view), the preferences, analytics events, the interstitial and
 * the rate dialog.
 */
public abstract class SubActivity extends AppCompatActivity implements SubInterface {
    public DrawerLayout mDrawer;
    public MyPreferencesManager myPreferencesManager;
    /**
     * Subclasses overwrite this in setTag, which onCreate calls before the menu is loaded.
     */
    public String TAG = "SubActivity";
    /**
     * 0 while the user has not agreed to rate; askRateApp reads it from the preferences.
     */
    int isNeedAskRateApp;
    ListView leftMenu;
    InterstitialAd interstitial;

    public abstract void setTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPreferencesManager = new MyPreferencesManager(this);
        setContentView(R.layout.sub_activity);
        mDrawer = (DrawerLayout) findViewById(R.id.sub_activity_drawer);
        leftMenu = (ListView) findViewById(R.id.sub_activity_left_menu);
        // setTag runs before the menu loads, so the menu's log lines carry the subclass's tag.
        setTag();
        setActionBarTitle();
        loadLeftMenu();
        askRateApp();
        // The purchase also disables advertising.
        String adUnitId = myPreferencesManager.loadStringPreferences("admob_number");
        // When offline_map_access is 1 or the ad unit id is empty, interstitial stays null and
        // displayInterstitial then shows nothing.
        if (myPreferencesManager.loadIntPreferences("offline_map_access") != 1 && !adUnitId.isEmpty()) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(adUnitId);
            interstitial.setAdListener(new InterstitialAdListener(this));
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void setActionBarTitle() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.app_name);
    }

    /**
     * Shows the cached menu and refreshes the cache from the server; the fetched menu is then
     * shown too (showLeftMenu).
     */
    @Override
    public void loadLeftMenu() {
        showLeftMenu();
        new MyTaskGet(this, "LeftMenuHelper").execute(Settings.MAIN_URL2 + Settings.LEFT_MENU + Settings.ID);
    }

    public void showLeftMenu() {
        final ArrayList<JSONObject> items = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        try {
            // The cache is a JSON array of objects; a cache that fails to parse throws and leaves
            // the menu empty.
            for (Object item : (JSONArray) new JSONParser().parse(myPreferencesManager.loadStringPreferences("leftmenu"))) {
                items.add((JSONObject) item);
                titles.add((String) ((JSONObject) item).get("title"));
            }
        } catch (Exception e) {
            Log.d(TAG, "no cached left menu: " + e);
        }
        // items and titles are filled in the same order, so a row's position is also the index of
        // its JSON object.
        leftMenu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        leftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = items.get(position);
                mDrawer.closeDrawers();
                new IntentChooser(SubActivity.this, (String) item.get("type"), (String) item.get("value"), (String) item.get("title"));
            }
        });
    }

    /**
     * Every tenth screen asks for a rating until the user has agreed once.
     */
    void askRateApp() {
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");
        // The start count is saved on every screen creation. For example, a stored 9 becomes 10,
        // and since 10 % 10 == 0 the prompt shows.
        int starts = myPreferencesManager.loadIntPreferences("rate_app_starts") + 1;
        myPreferencesManager.saveIntPreferences("rate_app_starts", starts);
        if (isNeedAskRateApp == 0 && starts % 10 == 0) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.rate_app)
                    .setPositiveButton(R.string.default_ok, new RateOkListener(this))
                    .setNegativeButton(R.string.default_cancel, new RateCancelListener(this))
                    .show();
        }
    }

    public void displayInterstitial() {
        // Shows nothing if no ad was requested or the ad has not finished loading.
        if (interstitial != null && interstitial.isLoaded())
            interstitial.show();
    }

    /**
     * A null or empty label is logged as "load". The event carries one parameter keyed by the action.
     */
    public void sendEvent(String category, String action, String label) {
        if (label == null || label.isEmpty())
            label = "load";
        // The action becomes the key and the label its value, so sendEvent("map", "open") sends
        // {open=load}.
        Map<String, String> values = new HashMap<String, String>();
        values.put(action, label);
        // The event goes out on a new thread, so the caller does not wait for it.
        new Thread(new FlurryEventRunnable(this, category, values)).start();
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null);
    }
}
