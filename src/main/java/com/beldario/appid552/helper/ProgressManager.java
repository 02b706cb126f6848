/*
 * Follows a DownloadManager download on a background thread and mirrors its percentage into
 * optional views. The download id is read from preferences under a key chosen by downloader type.
 * A polling thread queries DownloadManager once a second and posts the progress to the UI thread.
 * It keeps going until the volatile downloading flag is cleared by completion, failure, a missing
 * row or stopProgress.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid552.menu.DownloadButton;

public class ProgressManager {
    final String LOG_TAG = "ShowProgress";
    /**
     * volatile so a change made by stopProgress on another thread is seen by the polling loop.
     */
    public volatile boolean downloading = false;
    Activity activity;
    DownloadManager dm;
    MyPreferencesManager myPreferencesManager;

    public ProgressManager(Activity activity,MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Maps 0 to the vector key, 1 to the raster key, and any other value to the db key.
     */
    final long getEnqueue(int downloader){
        long enqueue = 0;
        if (downloader == 0)
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        else
        if (downloader == 1)
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        else
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        return enqueue;
    }

    public Thread startProgress(final ProgressBar progressBar,final TextView textProgress,final DownloadButton downloadButton,final int downloader) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloading = true;
                // Loops until the download succeeds or fails, its row is gone, or stopProgress clears
                // the flag. Stopping takes effect after the current sleep, within about a second.
                while (downloading) {
                    SystemClock.sleep(1000);
                    DownloadManager.Query q = new DownloadManager.Query();
                    // The id is re-read on each pass, so a new id saved under the same key is
                    // followed without restarting the thread.
                    long enqueue = getEnqueue(downloader);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    q.setFilterById(enqueue);
                    Cursor cursor = dm.query(q);
                    // No row means the id is unknown to DownloadManager, for example after a
                    // cancel, and polling stops.
                    if (cursor.moveToFirst()) {
                        final int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // On success or failure the flag is cleared, but this last pass still
                        // posts its progress.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // The 100l makes the multiplication long so large byte counts don't
                        // overflow int; 2500 of 10000 bytes gives 250000 / 10000 = 25.
                        final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Once the downloaded count equals the total, none of the views
                                // are updated.
                                if (downloadButton != null && bytes_downloaded != bytes_total)
                                    downloadButton.setTypeAndProgress("cancel",dl_progress);
                                if (progressBar != null && bytes_downloaded != bytes_total)
                                    progressBar.setProgress(dl_progress);
                                if (textProgress != null && bytes_downloaded != bytes_total)
                                    textProgress.setText(dl_progress + "%");
                            }
                        });

                    }
                    else{
                        downloading = false;
                    }
                    cursor.close();
                }
            }
        });
        thread.start();
        // The thread is returned so the caller can hold a reference; stopping is still done
        // through stopProgress.
        return thread;
    }

    public void stopProgress() {
        downloading = false;
    }
}
