/*
 * Starts file downloads through the system DownloadManager and tracks them by index. beginDownload
 * stores the enqueue id in a preference chosen by the index, and showProgress, getEnqueue and
 * stopDownload go through ProgressManager, which reads those ids back. A download must therefore
 * be begun before its progress or cancel refers to it.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid552.menu.DownloadButton;

import java.io.File;

/**
 * Enqueues downloads into <external storage>/mobotex/ with the DownloadManager and keeps each id
 * under the preference ProgressManager reads: index 0 vector, 1 raster, 2 db.
 */
public class DownloadHelper {
    Activity activity;
    DownloadManager dm;
    MyPreferencesManager myPreferencesManager;
    ProgressManager progressManager;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        myPreferencesManager = new MyPreferencesManager(activity);
        progressManager = new ProgressManager(activity, myPreferencesManager);
    }

    public void startDownloadSQLite(float size, String url) {
        beginDownload(size, url, "main.sqlite", 2, true);
    }

    public void beginDownload(float size, String url, String fileName, int index, boolean visibleNotification) {
        File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/", fileName);
        // Any earlier file of that name is deleted before the request; delete returns false when
        // there is none.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        // size is in bytes: 5242880 / 1048576 = 5.00, shown as "5.00 Mb". The default locale
        // formats the number, so the separator may be a comma.
        request.setDescription(String.format("%.2f", size / 1048576) + " Mb");
        request.setVisibleInDownloadsUi(visibleNotification);
        request.setDestinationUri(Uri.fromFile(file));
        // Indexes 0 and 1 have their own keys; any other value, not only 2, uses the db key, and a
        // new enqueue overwrites the id stored there before.
        String key = index == 0 ? "download_helper_enqueue_vector" : index == 1 ? "download_helper_enqueue_raster" : "download_helper_enqueue_db";
        myPreferencesManager.saveLongPreferences(key, dm.enqueue(request));
    }

    public Thread showProgress(ProgressBar progressBar, TextView textProgress, DownloadButton downloadButton, int index) {
        return progressManager.startProgress(progressBar, textProgress, downloadButton, index);
    }

    public long getEnqueue(int index) {
        return progressManager.getEnqueue(index);
    }

    public DownloadManager getDownloadManager() {
        return dm;
    }

    public void stopDownload(int index) {
        dm.remove(getEnqueue(index));
    }
}
