/*
 * Hosts a three-tab search screen in which the point-of-interest, address and coordinate search
 * fragments share one container. The tab named in mapTrigger decides both which fragment is shown
 * and which tab header is highlighted. onCreate builds the fragments, wires each tab's click to
 * set mapTrigger and call replaceFragment, then shows the POI tab. Result adapters hand a chosen
 * place back through setPickResult, which returns it to a caller waiting for a result or else
 * opens GetDirectionsActivity. An intent extra decides whether Back and the Up arrow jump to
 * MainActivity instead of their default handling.
 */
package com.beldario.appid552.map_module;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid552.MainActivity;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.theme.ThemeColor;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.helper.TipTabActivity;

public class SearchActivity extends SubActivity {
    final String LOG_TAG = "SearchActivity";
    SearchPoiFragment searchPoiFragment;
    public AddressSearchFragment addressSearchFragment;
    FragmentManager fm;
    SearchCoordinatesFragment searchCoordinatesFragment;
    FrameLayout fl;
    LinearLayout poiContainer, addressContainer, coordinatesContainer;
    /**
     * Selected tab, one of "POI", "address" or "coordinates"; replaceFragment does nothing for any
     * other value. The screen starts on POI.
     */
    String mapTrigger = "POI";
    TextView showPOI, showAddress, showCoordinate;
    MyLocationManager myLocationManager;
    /**
     * Theme title colour, used as the background of every tab container and label that is not
     * selected.
     */
    int titleColor;
    MyPreferencesManager myPreferencesManager;
    String masterType = "", mainDbFileName = "";
    /**
     * Read from the "backToMainMenu" extra; a missing extra means false, so Back and Up keep their
     * default handling.
     */
    boolean isBackToMainMenu;

    @Override
    public void setTag() {
        // Gives the base class's TAG the same value this class logs under.
        TAG = LOG_TAG;
    }

    @Override
    public void setActionBarTitle() {
        // Only the no-title case is handled here: without a "title" extra the bar gets the default
        // search title, and with one nothing is changed.
        if (getIntent().getStringExtra("title") == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setTitle(getString(R.string.default_search));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);

        myLocationManager = new MyLocationManager(this, LOG_TAG);
        fl = (FrameLayout) findViewById(R.id.search_fragment_container);
        fm = getSupportFragmentManager();
        myPreferencesManager = new MyPreferencesManager(this);

        // Runs after myPreferencesManager is created, because showTip reads from it.
        showTip();

        // Each fragment is created once per activity instance and reused on every tab switch, so
        // switching away and back shows the same fragment object.
        if(searchPoiFragment == null) searchPoiFragment = new SearchPoiFragment();
        if(addressSearchFragment == null) addressSearchFragment = new AddressSearchFragment();
        if(searchCoordinatesFragment == null) searchCoordinatesFragment = new SearchCoordinatesFragment();
        titleColor = new ThemeColor(this).getTitleColor();

        poiContainer = (LinearLayout) findViewById(R.id.search_switch_to_POI_container);
        addressContainer = (LinearLayout) findViewById(R.id.search_switch_to_address_container);
        coordinatesContainer = (LinearLayout) findViewById(R.id.search_switch_to_coordinates_container);

        showPOI = (TextView) findViewById(R.id.search_switch_to_POI);
        showPOI.setBackgroundColor(titleColor);
        // Label text is upper-cased using the device's default locale.
        showPOI.setText(showPOI.getText().toString().toUpperCase());
        showPOI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "showList= " + mapTrigger);
                // Clicking the tab already shown does nothing, so the current fragment is not
                // replaced with itself. The other two tabs follow the same rule.
                if (!mapTrigger.equals("POI")) {
                    mapTrigger = "POI";
                    replaceFragment();
                }
            }
        });

        showAddress = (TextView) findViewById(R.id.search_switch_to_address);
        showAddress.setBackgroundColor(titleColor);
        showAddress.setText(showAddress.getText().toString().toUpperCase());
        showAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mapTrigger.equals("address")) {
                    mapTrigger = "address";
                    replaceFragment();
                }
            }
        });

        showCoordinate = (TextView) findViewById(R.id.search_switch_to_coordinates);
        showCoordinate.setBackgroundColor(titleColor);
        showCoordinate.setText(showCoordinate.getText().toString().toUpperCase());
        showCoordinate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mapTrigger.equals("coordinates")) {
                    mapTrigger = "coordinates";
                    replaceFragment();
                }
            }
        });

        masterType = getIntent().getStringExtra("master_type");
        isBackToMainMenu = getIntent().getBooleanExtra("backToMainMenu",false);

        // Must come after the containers and labels are found, since replaceFragment recolours
        // them; with mapTrigger still "POI" this shows the POI search.
        replaceFragment();
    }

    private void showTip(){
        int tipTab = myPreferencesManager.loadIntPreferences("tip_tab_key_search");
        // The tip opens on every creation of this screen for as long as the stored value is 0.
        if (tipTab == 0) {
            Intent tip = new Intent(this, TipTabActivity.class);
            tip.putExtra("tip_key", TipTabActivity.SEARCH);
            startActivity(tip);
        }
    }

    /**
     * Highlights the POI tab: its container turns white and its label fully opaque white. The
     * other two keep the title colour, with labels at alpha 153 of 255, about 60 percent opacity.
     */
    private void allocatePoiButton() {
        poiContainer.setBackgroundColor(Color.WHITE);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(titleColor);
        showPOI.setTextColor(Color.argb(255, 255, 255, 255));
        showAddress.setTextColor(Color.argb(153, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));
    }

    /**
     * Same scheme as allocatePoiButton, with the address tab highlighted.
     */
    private void allocateAddressButton() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(Color.WHITE);
        coordinatesContainer.setBackgroundColor(titleColor);
        showPOI.setTextColor(Color.argb(153, 255, 255, 255));
        showAddress.setTextColor(Color.argb(255, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));
    }

    /**
     * Same scheme as allocatePoiButton, with the coordinates tab highlighted.
     */
    private void allocateCoordinateButton() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(Color.WHITE);
        showPOI.setTextColor(Color.argb(153, 255, 255, 255));
        showAddress.setTextColor(Color.argb(153, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(255, 255, 255, 255));
    }

    // disconnect client
    @Override
    public void onStop(){
        super.onStop();
        if(myLocationManager != null) myLocationManager.disconnectClient();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Only the first key-down of a held Back key is caught, and only when the extra was true.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front and
        // closes the activities above it. Returning true stops the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && isBackToMainMenu) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        // The Up arrow follows the same rule as Back; with the extra false, or for any other item,
        // the base class handles it.
        switch(item.getItemId()) {
            case android.R.id.home:
                if (isBackToMainMenu) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Any step may yield null (no service, no focused view, or a view that is not attached),
        // and any null leaves the keyboard as it is.
        if(inputMethodManager != null) {
            View view = getCurrentFocus();
            if (view != null) {
                IBinder iBinder = view.getWindowToken();
                if (iBinder != null)
                    inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
            }
        }
    }

    /**
     * A place picked goes back to the screen that waits for it (the drawer's From/To pickers); with
     * none waiting (opened from the left menu), the map screen opens on it.
     */
    public void setPickResult(Intent intent) {
        setResult(RESULT_OK, intent);
        // getCallingActivity is null when this screen was started with startActivity rather than
        // for a result. In that case the result set above has no receiver, so the picked id is
        // passed on in a new GetDirectionsActivity instead.
        if (getCallingActivity() == null)
            startActivity(new Intent(this, GetDirectionsActivity.class).putExtra("search_server_id", intent.getStringExtra("search_server_id")));
    }

    public void replaceFragment(){
        Log.d(LOG_TAG, "replaceFragment");
        // Views left in the container are cleared first. commit runs asynchronously, so the new
        // fragment appears only after this method returns.
        fl.removeAllViewsInLayout();

        // Tab colours and fragment change in the same branch, so the highlighted tab matches the
        // fragment being shown.
        if (mapTrigger.equals("POI")) {
            allocatePoiButton();
            fm.beginTransaction().replace(R.id.search_fragment_container, searchPoiFragment).commit();
        } else if (mapTrigger.equals("address")) {
            allocateAddressButton();
            fm.beginTransaction().replace(R.id.search_fragment_container, addressSearchFragment).commit();
        } else if (mapTrigger.equals("coordinates")) {
            allocateCoordinateButton();
            fm.beginTransaction().replace(R.id.search_fragment_container, searchCoordinatesFragment).commit();
        }
    }
}
