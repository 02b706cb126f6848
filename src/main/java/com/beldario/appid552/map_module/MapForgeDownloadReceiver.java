/*
 * Waits for a DownloadManager completion broadcast for the map download and, if it succeeded,
 * hands the file to UnZipService. It looks up the download id kept by DownloadHelper, reads that
 * download's status, and sends analytics events for success, error or no matching row. On success
 * it also copies the server map build date into the device preference and updates the settings
 * screen's button when that screen owns the receiver. It then unregisters itself from the
 * application context, so it must have been registered on that same context.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.helper.DownloadHelper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class MapForgeDownloadReceiver extends BroadcastReceiver {

    final String LOG_TAG = "MapForgeReceiver";

    /**
     * Starts UnZipService and unregisters the receiver, and on the settings screen also gets its
     * button updated.
     */
    Activity activity;
    DownloadHelper downloadHelper;
    /**
     * Passed to UnZipService as the "mapFileName" extra.
     */
    String mapFileName;

    /**
     * Leaves all fields null, while the completion path uses downloadHelper and activity. Only the
     * three-argument constructor gives onReceive what it needs.
     */
    public MapForgeDownloadReceiver() {

    }

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();

            // The id comes from DownloadHelper slot 0, not from the broadcast intent. Any
            // completion broadcast therefore checks the status of this one stored download.
            long enqueue = downloadHelper.getEnqueue(0);

            Log.d(LOG_TAG, "enqueue= " + enqueue);
            query.setFilterById(enqueue);
            // making query
            Cursor cursor = downloadHelper.getDownloadManager().query(query);
            // moveToFirst is false when no download matches the id, which leads to the "cursor is
            // null" event.
            if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                Log.d(LOG_TAG, "columnIndex= " + columnIndex);

                int status = cursor.getInt(columnIndex);
                // Only a successful status starts unzipping and unregisters the receiver. Any
                // other status only sends an event and leaves the receiver registered, so a later
                // broadcast checks the same id again.
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("vector", "end download success");
                    FlurryAgent.logEvent("map", params);

                    MyPreferencesManager mpm = new MyPreferencesManager(context);
                    // The server build date is copied to the device key only when non-empty, which
                    // records which map build is now installed.
                    String serverDate = mpm.loadStringPreferences("map_build_date_v3_server");
                    if (!serverDate.isEmpty()) {
                        mpm.saveStringPreferences("map_build_date_v3_device", serverDate);
                    }

                    // The button is updated only when the owning activity is SettingsActivity and
                    // its vectorButton exists. Other activities skip straight to the unzip step.
                    if (activity instanceof SettingsActivity) {
                        SettingsActivity settingsActivity = (SettingsActivity) activity;

                        if (settingsActivity.vectorButton != null) {
                            settingsActivity.vectorButton.setTypeAndProgress("delete", 100);
                            settingsActivity.updateMapAlert();
                        }
                    }


                    params = new HashMap<String, String>();
                    params.put("vector", "start unzip through service");
                    FlurryAgent.logEvent("map", params);

                    Intent sendIntent = new Intent(activity, UnZipService.class);
                    sendIntent.putExtra("mapFileName", mapFileName);
                    activity.startService(sendIntent);

                    // Unregistering after success stops later completion broadcasts from starting
                    // the unzip again.
                    activity.getApplicationContext().unregisterReceiver(this);
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("vector", "end download with error");
                    FlurryAgent.logEvent("map", params);
                }
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("vector", "end download, cursor is null");
                FlurryAgent.logEvent("map", params);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();

        }

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }
}
