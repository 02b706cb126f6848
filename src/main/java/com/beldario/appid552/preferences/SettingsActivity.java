/*
 * Builds the settings screen: it inflates the settings layout into the drawer, shows offline map
 * and database build dates and sizes from preferences, and flags each as outdated when the device
 * and server build-date strings differ. onCreate creates the preferences, date formatter and
 * download helper and loads mapName and mapUrl, which the other methods read. updateVectorButton
 * sets the map button to download, update or delete, and startDownload registers a receiver and a
 * progress thread. Map type and traffic choices are integer preferences written by dialogs, a
 * spinner and a checkbox; the database button sets a flag and starts StartActivity.
 */
package com.beldario.appid552.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.helper.DownloadHelper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.invitation.NotificationSettingsActivity;
import com.beldario.appid552.map_module.MapForgeDownloadReceiver;
import com.beldario.appid552.menu.DownloadButton;
import com.beldario.appid552.promo.AdPlacement;
import com.beldario.appid552.promo.NativeAdsHelper;
import com.beldario.appid552.start.MainStart;
import com.beldario.appid552.start.StartActivity;
import com.beldario.appid552.theme.ThemeColor;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends SubActivity {


    final String logTag = "SettingsActivity";
    /**
     * Offline map base name with ".zip" removed in onCreate. It names both the "<name>-gh" map
     * folder and the download file, and an empty value makes updateVectorButton offer a download.
     */
    String mapName;
    MyPreferencesManager preferences;
    /**
     * Created in onCreate and handed to the download receiver; it starts downloads and returns the
     * progress threads kept below.
     */
    public DownloadHelper downloadHelper;
    MapForgeDownloadReceiver downloadReceiver;
    /**
     * Threads returned by DownloadHelper.showProgress; onResume starts a new one only when the
     * held thread is null or has finished.
     */
    Thread downloadThread;
    Thread dbThread;
    public DownloadButton vectorButton;
    ProgressBar vectorProgress;
    DateFormatter dateFormatter;
    Button updateDbButton;
    DownloadButton dbButton;
    ProgressBar dbProgress;
    /**
     * Download URL whose ".zip" onCreate rewrites to "-v3.zip", so ".../city.zip" becomes
     * ".../city-v3.zip".
     */
    String mapUrl;
    /**
     * Labels looked up by the stored integer preferences: map type 0 normal, 1 hybrid, 2
     * satellite, 3 terrain; traffic 0 off, 1 on.
     */
    String[] mapTypeOptions;
    String[] trafficOptions;
    /**
     * Current selections shared between each choice dialog and its tip text, loaded from the same
     * preference keys in onCreate.
     */
    int mapTypeIndex;
    int trafficIndex;

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }

    /**
     * Reads the server database build date, stored as an epoch-seconds string, and multiplies it
     * by 1000 because DateFormatter expects milliseconds. For example, "1600000000" becomes
     * 1600000000000 ms and then a formatted date. An empty value yields the Unknown label, and "0"
     * yields an empty string, leaving that dialog line blank.
     */
    final String formatServerDbVersion() {

        String mapBuildDateIntString = preferences.loadStringPreferences("db_build_date_server");
        // "Unknown" or long EPOCH
        if (mapBuildDateIntString.isEmpty()) {
            return "DB version (Server): Unknown";
        }

        long mapBuildDateInt = 0;
        try {
            // Long.parseLong rejects text such as "Unknown", and the catch turns that into the
            // Unknown label.
            mapBuildDateInt = Long.parseLong(mapBuildDateIntString);
            // to millisec
            mapBuildDateInt = mapBuildDateInt * 1000;
            Log.d(logTag, "mapBuildDateInt = " + mapBuildDateInt);
        } catch (NumberFormatException e) {
            return "DB version (Server): Unknown";
        }

        if (mapBuildDateInt == 0) {
            return "";
        } else {
            return "DB version (Server): " + dateFormatter.formatDate(mapBuildDateInt);
        }

    }

    /**
     * Same conversion as formatServerDbVersion but for the device key: empty or unparsable text
     * gives Unknown, and zero gives an empty string.
     */
    final String formatDeviceDbVersion() {

        String mapBuildDateIntString = preferences.loadStringPreferences("db_build_date_device");
        // "Unknown" or long EPOCH
        if (mapBuildDateIntString.isEmpty()) {
            return "DB version (Device): Unknown";
        }

        long mapBuildDateInt = 0;
        try {
            mapBuildDateInt = Long.parseLong(mapBuildDateIntString);
            // to millisec
            mapBuildDateInt = mapBuildDateInt * 1000;
        } catch (NumberFormatException e) {
            return "DB version (Device): Unknown";
        }

        if (mapBuildDateInt == 0) {
            return "";
        } else {
            return "DB version (Device): " + dateFormatter.formatDate(mapBuildDateInt);
        }
    }

    /**
     * Compares the raw server and device strings rather than parsed dates. Any textual difference,
     * or an empty device value, shows the alert and the update button. needUpdate starts true, so
     * the method returns true when the alert view is absent. The button is changed only if
     * onCreate has already assigned it.
     */
    private boolean updateDbAlert() {
        String serverDbDate = preferences.loadStringPreferences("db_build_date_server");
        String deviceDbDate = preferences.loadStringPreferences("db_build_date_device");
        boolean needUpdate = true;

        TextView updateAlert = (TextView) findViewById(R.id.settings_db_build_alert);
        if (updateAlert != null) {
            if (deviceDbDate.isEmpty() || !serverDbDate.equals(deviceDbDate)) {
                updateAlert.setVisibility(View.VISIBLE);
                needUpdate = true;
                if (updateDbButton != null) {
                    updateDbButton.setVisibility(View.VISIBLE);
                }
            } else {
                updateAlert.setVisibility(View.GONE);
                needUpdate = false;
                if (updateDbButton != null) {
                    updateDbButton.setVisibility(View.GONE);
                }
            }
        }
        return needUpdate;
    }

    /**
     * Same seconds-to-milliseconds conversion as the database formatters, applied to the v3 server
     * map build date.
     */
    final String formatServerMapVersion() {

        String mapBuildDateIntString = preferences.loadStringPreferences("map_build_date_v3_server");
        // "Unknown" or long EPOCH
        if (mapBuildDateIntString.isEmpty()) {
            return "Map version (Server): Unknown";
        }

        long mapBuildDateInt = 0;
        try {
            mapBuildDateInt = Long.parseLong(mapBuildDateIntString);
            // to millisec
            mapBuildDateInt = mapBuildDateInt * 1000;
            Log.d(logTag, "mapBuildDateInt = " + mapBuildDateInt);
        } catch (NumberFormatException e) {
            return "Map version (Server): Unknown";
        }

        if (mapBuildDateInt == 0) {
            return "";
        } else {
            return "Map version (Server): " + dateFormatter.formatDate(mapBuildDateInt);
        }

    }

    /**
     * Device counterpart of formatServerMapVersion; the map info dialog shows this line first.
     */
    final String formatDeviceMapVersion() {

        String mapBuildDateIntString = preferences.loadStringPreferences("map_build_date_v3_device");
        // "Unknown" or long EPOCH
        if (mapBuildDateIntString.isEmpty()) {
            return "Map version (Device): Unknown";
        }

        long mapBuildDateInt = 0;
        try {
            mapBuildDateInt = Long.parseLong(mapBuildDateIntString);
            // to millisec
            mapBuildDateInt = mapBuildDateInt * 1000;
            Log.d(logTag, "mapBuildDateDeviceInt = " + mapBuildDateInt);
        } catch (NumberFormatException e) {
            return "Map version (Device): Unknown";
        }

        if (mapBuildDateInt == 0) {
            return "";
        } else {
            return "Map version (Device): " + dateFormatter.formatDate(mapBuildDateInt);
        }
    }

    /**
     * Passes the ad container to NativeAdsHelper with the SETTINGS placement. It runs at the end
     * of onCreate, after the layout is inflated, so the container can be found.
     */
    private void loadAds() {

        FrameLayout container = (FrameLayout) findViewById(R.id.settings_ads_container);
        new NativeAdsHelper(this).showPopUp(container, AdPlacement.SETTINGS);
    }

    /**
     * Converts the stored byte count to megabytes with at most two decimals. For example, 1572864
     * / 1048576 = 1.5 gives "1.5", and 5242880 gives "5".
     */
    private String formatOfflineMapSize() {
        float mapSize = readOfflineMapSize();
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(mapSize / (1024 * 1024));
    }

    /**
     * Parses the stored size as a float; null, empty or non-numeric text all give 0. startDownload
     * passes this value on as the expected size.
     */
    private float readOfflineMapSize() {
        String mapSizeString = preferences.loadStringPreferences("offline_map_file_size_v3");
        float mapSize = 0;
        if (mapSizeString != null && !mapSizeString.equals("")) {
            try {
                mapSize = Float.parseFloat(mapSizeString);
            } catch (NumberFormatException e) {
                mapSize = 0;
            }
        }
        return mapSize;
    }

    /**
     * Location of the downloaded map: mapName "city" resolves to <external
     * storage>/mobotex/city-gh/city.map. Whether this file exists decides the button state.
     */
    private File getMapFile() {
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapName + "-gh/", mapName + ".map");
    }


    /**
     * Here needUpdate starts false, so a missing alert view reports no update. The check is a
     * string comparison: an empty device date, or any mismatch with the server string, counts as
     * outdated.
     */
    public boolean updateMapAlert() {
        TextView alertMap = (TextView) findViewById(R.id.settings_map_build_alert);
        String deviceMapDate = preferences.loadStringPreferences("map_build_date_v3_device");
        String serverMapDate = preferences.loadStringPreferences("map_build_date_v3_server");
        boolean needUpdate = false;

        if (alertMap != null) {
            if (deviceMapDate.isEmpty() || !serverMapDate.equals(deviceMapDate)) {
                alertMap.setVisibility(View.VISIBLE);
                needUpdate = true;
            } else {
                alertMap.setVisibility(View.GONE);
                needUpdate = false;
            }
        }

        return needUpdate;
    }

    /**
     * The receiver is registered on the application context for download completion and
     * notification clicks before beginDownload runs, so it is in place when those broadcasts
     * arrive. The file is requested as mapName plus ".zip".
     */
    public void startDownload() {


        downloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
        IntentFilter downloadIntent = new IntentFilter();
        downloadIntent.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        downloadIntent.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
        getApplicationContext().registerReceiver(downloadReceiver, downloadIntent);
        downloadHelper.beginDownload(readOfflineMapSize(), mapUrl, mapName + ".zip", 0, true);

        // The returned thread is kept so onResume does not start a second one while it runs; the
        // button switches to cancel at once.
        downloadThread = downloadHelper.showProgress(vectorProgress, null, vectorButton, 0);
        vectorButton.setTypeAndProgress("cancel", 0);

    }

    /**
     * Chooses the button state. With a map file present and a non-empty name, it shows update when
     * updateMapAlert reports a mismatch and delete otherwise, with the bar full. In every other
     * case it offers startDownload with the bar empty. Calling updateMapAlert here also refreshes
     * the alert text.
     */
    public void updateVectorButton() {

        boolean updateAlertMap = updateMapAlert();
        boolean isVectorExist = getMapFile().exists();


        // If file exists and name is not empty
        if (isVectorExist && !mapName.equals("")) {
            if (updateAlertMap) {
                vectorButton.setTypeAndProgress("update", 0);
            } else {
                vectorButton.setTypeAndProgress("delete", 0);
            }
            vectorProgress.setProgress(100);
        } else {
            vectorButton.setTypeAndProgress("startDownload", 0);
            vectorProgress.setProgress(0);
        }

        // The click behavior receives the map folder that holds getMapFile's file, not the .map
        // file itself.
        File destinationFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapName + "-gh/");
        vectorButton.setClickBehavior(this, this, destinationFile);

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String event = "onCreate";
        sendEvent("settings", event);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.settings, null, false);
        // The settings view is inserted at index 0 of the drawer inherited from SubActivity; every
        // findViewById below depends on this step.
        mDrawer.addView(child, 0);

        // These three objects must exist before any formatter, alert or download method runs.
        dateFormatter = new DateFormatter();
        preferences = new MyPreferencesManager(this);
        downloadHelper = new DownloadHelper(this);

        mapTypeOptions = new String[]{
                getString(R.string.map_type_normal),
                getString(R.string.map_type_hybrid),
                getString(R.string.map_type_satellite),
                getString(R.string.map_type_terrain)
        };

        trafficOptions = new String[]{
                getString(R.string.off),
                getString(R.string.on)
        };

        // Sets the map alert visibility as soon as preferences exist; updateVectorButton repeats
        // the same check later.
        updateMapAlert();


        // Установка обработчика клика на кнопке информации о версии карты
        ImageView mapInfoButton = (ImageView) findViewById(R.id.settings_offline_map_info);
        if (mapInfoButton != null) {
            mapInfoButton.setOnClickListener(new View.OnClickListener() {

                // The builder needs the OK handler before show() returns the dialog, so the
                // handler reads this field, which holds the shown dialog by the time OK is
                // pressed.
                AlertDialog dialog;
                final SettingsActivity activity = SettingsActivity.this;

                @Override
                public void onClick(View v) {
                    // Set alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(formatDeviceMapVersion() + "\n" + formatServerMapVersion());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            if (dialog != null) dialog.dismiss();
                        }
                    });
                    dialog = builder.show();

                }
            });
        }

        // Установка обработчика клика на кнопке информации о версии базы
        ImageView dbInfoButton = (ImageView) findViewById(R.id.settings_db_info);
        if (dbInfoButton != null) {
            dbInfoButton.setOnClickListener(new View.OnClickListener() {

                AlertDialog dialog;
                final SettingsActivity activity = SettingsActivity.this;

                @Override
                public void onClick(View v) {
                    // Set alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // Same dialog pattern as the map info button, here listing the device and
                    // server database build dates.
                    builder.setMessage(formatDeviceDbVersion() + "\n" + formatServerDbVersion());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            if (dialog != null) dialog.dismiss();
                        }
                    });
                    dialog = builder.show();

                }
            });
        }


        // Install database size
        TextView buildSize = (TextView) findViewById(R.id.settings_db_build_size);
        // The server database size is stored as a float byte count and shown in megabytes, so
        // 10485760 becomes "10 Mb".
        float dbSize = preferences.loadFloatPreferences("db_size_server");
        DecimalFormat df = new DecimalFormat("#.##");
        String dbSizeInMB = df.format(dbSize / (1024 * 1024));
        if (buildSize != null)
            buildSize.setText(String.format("%s %s Mb",
                    getString(R.string.size_of_database) + ":",
                    dbSizeInMB));

        // update map name and map url
        mapName = preferences.loadStringPreferences("offline_map_name");
        // mapName and mapUrl must be loaded before updateVectorButton and startDownload use them;
        // "city.zip" becomes "city".
        mapName = mapName.replace(".zip", "");
        mapUrl = preferences.loadStringPreferences("offline_map_url");
        mapUrl = mapUrl.replace(".zip", "-v3.zip");


        // Both views must be found before updateVectorButton below sets their state.
        vectorButton = (DownloadButton) findViewById(R.id.settings_vector_button);
        vectorProgress = (ProgressBar) findViewById(R.id.settings_vector_loader);

        // Set map size
        TextView offlineMapSize = (TextView) findViewById(R.id.setting_vector_map_size);
        if (offlineMapSize != null)
            offlineMapSize.setText(String.format("%s: %s Mb",
                    getString(R.string.map_type_map_size),
                    formatOfflineMapSize()));

        //Set map path
        TextView mapPathText = (TextView) findViewById(R.id.setting_vector_map_path);
        if (mapPathText != null)
            mapPathText.setText(String.format("%s/mobotex/", Environment.getExternalStorageDirectory()));

        updateVectorButton();
        // True when the launching intent carries is_from_service. It decides whether the bottom
        // button starts MainStart or finishes this activity.
        final boolean booleanExtra = getIntent().getBooleanExtra("is_from_service", false);

        //Open Close
        Button openClose = (Button) findViewById(R.id.settings_open_close);
        if (openClose != null) {
            if (booleanExtra) {
                openClose.setText(R.string.open_map);
            } else {
                openClose.setText(getString(R.string.close));
            }

            ThemeColor theme = new ThemeColor(this);
            openClose.setBackgroundColor(theme.getTitleColor());

            openClose.setOnClickListener(new View.OnClickListener() {

                // Captures the extra once, so the button's action stays fixed for this activity
                // instance.
                final boolean isFromService = booleanExtra;
                final SettingsActivity activity = SettingsActivity.this;

                @Override
                public void onClick(View v) {
                    if (isFromService) {
                        final Intent intent = new Intent(activity, MainStart.class);
                        activity.startActivity(intent);
                    } else {
                        activity.finish();
                    }
                }
            });
        }

        LinearLayout mapTypeLayout = (LinearLayout) findViewById(R.id.settings_map_type);
        final TextView mapTypeTip = (TextView) findViewById(R.id.settings_map_type_tip);
        // The stored index is used directly as an array position, so it must be 0 to 3 for the
        // label lookup.
        mapTypeIndex = preferences.loadIntPreferences("map_type_online");
        if (mapTypeTip != null)
            mapTypeTip.setText(mapTypeOptions[mapTypeIndex]);

        if (mapTypeLayout != null) {
            mapTypeLayout.setOnClickListener(new View.OnClickListener() {
                AlertDialog dialog;
                final TextView tipView = mapTypeTip;
                final SettingsActivity activity = SettingsActivity.this;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The dialog preselects the current index. Choosing an item updates the shared
                    // index, the tip and map_type_online, a key that the spinner below also
                    // writes.
                    builder.setSingleChoiceItems(mapTypeOptions, mapTypeIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            mapTypeIndex = which;
                            if (tipView != null) tipView.setText(mapTypeOptions[mapTypeIndex]);
                            activity.preferences.saveIntPreferences("map_type_online", which);
                            dialog.dismiss();
                        }
                    });
                    // Kept so the choice handler can dismiss the dialog after saving.
                    this.dialog = builder.show();
                }
            });
        }

        LinearLayout trafficLayout = (LinearLayout) findViewById(R.id.settings_map_traffic);
        final TextView trafficTip = (TextView) findViewById(R.id.settings_map_traffic_tip);
        // Same pattern for traffic, where the stored value must be 0 or 1 to pick the off or on
        // label.
        trafficIndex = preferences.loadIntPreferences("map_is_traffic_on");
        if (trafficTip != null)
            trafficTip.setText(trafficOptions[trafficIndex]);

        if (trafficLayout != null) {
            trafficLayout.setOnClickListener(new View.OnClickListener() {
                AlertDialog dialog;
                final TextView tipView = trafficTip;
                final SettingsActivity activity = SettingsActivity.this;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setSingleChoiceItems(trafficOptions, trafficIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            preferences.saveIntPreferences("map_is_traffic_on", which);
                            trafficIndex = which;
                            if (tipView != null) tipView.setText(trafficOptions[trafficIndex]);
                            dialog.dismiss();
                        }
                    });
                    this.dialog = builder.show();
                }
            });
        }


        // ONLINE MAP CONFIG

        Spinner mapTypeOnline = (Spinner) findViewById(R.id.settings_online_type);
        // Second map type control, with the same four labels in the same order, so spinner
        // positions match the stored index.
        String maps[] = {
                getString(R.string.map_type_normal),
                getString(R.string.map_type_hybrid),
                getString(R.string.map_type_satellite),
                getString(R.string.map_type_terrain)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, maps);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeOnline.setAdapter(adapter);
        // Starts at the saved index; each selection writes its position back to map_type_online.
        mapTypeOnline.setSelection(preferences.loadIntPreferences("map_type_online"));

        //ответ на выбор значения в списке
        mapTypeOnline.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            final SettingsActivity activity = SettingsActivity.this;

            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                activity.preferences.saveIntPreferences("map_type_online", selectedItemPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Check traffic
        CheckBox traffic = (CheckBox) findViewById(R.id.settings_online_traffic);
        // Any nonzero stored value counts as traffic on, while the checkbox itself stores only 1
        // or 0.
        boolean isTrafficOn = preferences.loadIntPreferences("map_is_traffic_on") == 0 ? false : true;

        if (isTrafficOn)
            traffic.setChecked(true);
        else
            traffic.setChecked(false);


        traffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            final SettingsActivity activity = SettingsActivity.this;

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked)
                    activity.preferences.saveIntPreferences("map_is_traffic_on", 1);
                else
                    activity.preferences.saveIntPreferences("map_is_traffic_on", 0);

            }
        });


        // Assigned before updateDbAlert runs below, so that method can show or hide it.
        updateDbButton = (Button) findViewById(R.id.settings_update_db);
        if (updateDbButton != null) {
            updateDbButton.setOnClickListener(new View.OnClickListener() {
                final SettingsActivity activity = SettingsActivity.this;

                @Override
                public void onClick(View v) {

                    // A fresh preferences manager is used. The key is "sqlite_hash_" plus the app
                    // id from Settings; it is emptied and is_db_need_update is set to 1 before
                    // StartActivity is launched.
                    MyPreferencesManager preferences = new MyPreferencesManager(activity);

                    String appId = new Settings().getAppId(activity);

                    String hashKey = "sqlite_hash_" + appId;

                    preferences.saveIntPreferences("is_db_need_update", 1);
                    preferences.saveStringPreferences(hashKey, "");

                    Intent restart = new Intent(activity, StartActivity.class);
                    activity.startActivity(restart);

                }
            });
        }
        // Runs after updateDbButton is assigned, so the button's visibility matches the alert.
        updateDbAlert();

        Button notifications = (Button) findViewById(R.id.settings_notifications);
        notifications.setOnClickListener(new View.OnClickListener() {
            final SettingsActivity activity = SettingsActivity.this;

            @Override
            public void onClick(View v) {
                // Opens notification settings with the from_settings extra set to true.
                Intent intent = new Intent(activity, NotificationSettingsActivity.class);
                intent.putExtra("from_settings", true);
                activity.startActivity(intent);
            }
        });

        loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume");

        super.onResume();


        // A progress thread is started only when the held one is null or finished, so returning to
        // the screen does not stack threads. The map views are passed with 0 and the database
        // views with 1.
        if (downloadThread == null || !downloadThread.isAlive()) {
            downloadThread = downloadHelper.showProgress(
                    vectorProgress, null, vectorButton, 0);
        }
        if (dbThread == null || !dbThread.isAlive()) {
            dbThread = downloadHelper.showProgress(
                    dbProgress, null, dbButton, 1);
        }

        // Refreshes the map button and alert so they reflect the current map file and stored dates
        // after the screen resumes.
        updateVectorButton();
    }

    @Override
    public void setActionBarTitle() {
        // The default settings title is applied only when no title extra was passed; a passed
        // title leaves the action bar title unchanged here.
        String title = this.getIntent().getStringExtra("title");
        if (title == null) {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.settings));
            }
        }
    }


}
