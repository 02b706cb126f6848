/*
 * Listens for DownloadManager broadcasts while the start screen waits for a database download. On
 * completion it looks up the download by the id from DownloadHelper. On success it starts
 * CopyDatabaseService with the hash set through setNewHash and unregisters itself. On failure it
 * logs the status and device, then sends StartActivity back to ensureDatabase.
 */
package com.beldario.appid552.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.helper.DownloadHelper;
import com.beldario.appid552.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Приёмник завершения загрузки базы SQLite
 */
public class StartDownloadReceiver extends BroadcastReceiver {

    final String logTag = "StartDownloadReceiver";
    DownloadHelper downloadHelper;
    MyPreferencesManager preferences;
    Activity activity;
    String newHash = ""; //hash passed to CopyDatabaseService

    /**
     * Leaves every field null, so onReceive needs the three-argument constructor to work.
     */
    public StartDownloadReceiver() {}

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferences) {
        this.downloadHelper = downloadHelper;
        this.preferences = preferences;
        this.activity = activity;
    }

    private Cursor queryDownloadCursor() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Filters on the single download id that DownloadHelper returns for this argument.
        query.setFilterById(downloadHelper.getEnqueue(2));
        return downloadHelper.getDownloadManager().query(query);
    }

    private void handleDownloadError(Cursor cursor, int columnIndex) {
        logFlurryEvent("start", "db updater", "finish download with error");
        logDownloadError(cursor, columnIndex);
        finishActivityAndUnregister();
    }

    /**
     * newHash must be set before the download finishes, or the service receives an empty string.
     */
    private void startCopyService() {
        Intent intent = new Intent(activity, CopyDatabaseService.class);
        intent.putExtra("newHash", newHash);
        activity.startService(intent);
    }

    private void logDownloadError(Cursor cursor, int columnIndex) {
        try {
            final String logMsg = "finish download with error=" + cursor.getInt(columnIndex) + ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER + Build.PRODUCT + ")";
            logFlurryEvent("start", "db updater", logMsg);
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    private void finishActivityAndUnregister() {
        try {
            // The fallback runs only for a StartActivity, and any exception from it or from
            // unregistering is logged instead of thrown.
            if (activity instanceof StartActivity) {
                ((StartActivity)activity).ensureDatabase();
                activity.unregisterReceiver(this);
            }
        } catch (Exception e) {
            logFlurryEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    public void setNewHash(String hash) {
        newHash = hash;
    }

    public void logFlurryEvent(String event, String param1Name, String param1Value) {
        String param1 = (param1Value == null || param1Value.isEmpty()) ? "load" : param1Value;
        Map<String, String> params = new HashMap<>();
        params.put(param1Name, param1); //name, value
        FlurryAgent.logEvent(event, params);
    }

    @SuppressWarnings("ConstantConditions")    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only the completion broadcast does any work.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            logFlurryEvent("start", "db updater", "finish download action is COMPLETE");
            Cursor cursor = queryDownloadCursor();

            if (cursor.moveToFirst()) { //it shouldn't be empty, cursor.moveToFirst return true
                //получаем статус загрузки
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Any status other than successful, such as failed or paused, is treated as an
                // error.
                boolean isDownloadSuccessful = DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex);

                //если загрузка не удалась
                if (!isDownloadSuccessful) {
                    handleDownloadError(cursor, columnIndex);
                } else {
                    //start service
                    Log.d(logTag, "Все успешно скачали");
                    logFlurryEvent("start", "db updater", "finish download success");
                    startCopyService();
                    // Unregistering after success stops later completion broadcasts from being
                    // handled again.
                    activity.unregisterReceiver(this);
                }

            } else {
                // With no matching row the receiver stays registered and only logs.
                logFlurryEvent("start", "db updater", "cursor is null");
            }
            cursor.close();
        }

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(logTag, "ACTION_NOTIFICATION_CLICKED");
        }
    }





}
