/*
 * A started service that unpacks a downloaded map archive. The intent's "mapFileName" extra names
 * <external storage>/mobotex/<name>.zip, and its entries are written into that same mobotex
 * directory. On success the archive is deleted, a "downloadfinished" broadcast goes out and an
 * analytics event is sent. A missing name logs an error event and stops the service. An exception
 * during extraction also shows a toast, and either way the archive stays. All work runs inside
 * onStartCommand on the main thread, and START_NOT_STICKY means the service is not restarted after
 * being killed.
 */
package com.beldario.appid552.map_module;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid552.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipService extends Service {

    final String LOG_TAG = "UnZipService";
    String mapFileName = "";
    Tracker tracker;

    /**
     * mkdirs returns false both when the directory already exists and when it can't be made, so
     * callers check exists() first. A failure surfaces as a RuntimeException, which the generic
     * catch in onStartCommand turns into an error event.
     */
    static private void createDir(File dir)
    {
        if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

    static private void unzipEntry( ZipFile zipfile, ZipEntry entry, String outputDir)
            throws IOException {
        // refuse entries whose path leads outside the output directory
        String outputDirPath = new File(outputDir).getCanonicalPath() + File.separator;
        // The trailing separator keeps a sibling such as mobotexfoo from passing as a path inside
        // mobotex. An entry named ../x resolves above the directory and is rejected.
        if (!new File(outputDir, entry.getName()).getCanonicalPath().startsWith(outputDirPath)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }

        if (entry.isDirectory())
        {
            File f = new File( outputDir, entry.getName());
            if (!f.exists()) createDir(f);
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        // Parent directories are created here because a file entry can come before, or without, an
        // entry for its directory.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try
        {
            IOUtils.copy(inputStream, outputStream);
        }
        finally
        {
            // Both streams close even when the copy fails. Closing the buffered output first
            // flushes its last bytes to the file.
            outputStream.close();
            inputStream.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "Start Service");
        // The tracker must exist before any sendEvent call, including the one for a missing name.
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        mapFileName = intent.getStringExtra("mapFileName");
        if (mapFileName == null){
            sendEvent("errors", "unzip", "mapFileName == null");
            stopSelf(startId);
        } else {
            File sourceFile = new File(Environment.getExternalStorageDirectory()
                    + "/mobotex/" + mapFileName + ".zip");

            Log.d(LOG_TAG, "Start unzip");

            ZipFile zipfile = null;
            try {
                zipfile = new ZipFile(sourceFile);
                int zipFileSize = zipfile.size();
                int unzipFinishedPercent=0;
                for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                    // sourceFile.getParent() is the mobotex directory, so the entries of city.zip
                    // land next to the archive, not in a city subfolder.
                    unzipEntry(zipfile, (ZipEntry) e.nextElement(), sourceFile.getParent());
                    unzipFinishedPercent = unzipFinishedPercent + (100 / zipFileSize);
                }
            }catch (IOException e){
                Toast.makeText(UnZipService.this, "Unzip error (IOException)", Toast.LENGTH_SHORT).show();
                sendEvent("errors", "unzip", "ioexception");
                stopSelf(startId);
                return START_NOT_STICKY;
            }catch(Exception e){
                Toast.makeText(UnZipService.this, "Unzip error (Exception)", Toast.LENGTH_SHORT).show();
                sendEvent("errors", "unzip", "exception");
                stopSelf(startId);
                return START_NOT_STICKY;
            }finally {
                // the archive is closed whether or not the extraction succeeded
                try {
                    if (zipfile != null) zipfile.close();
                } catch (IOException e) {
                    // the extraction's own outcome stands
                }
            }

            // Reached only after every entry is extracted; the error paths return earlier and
            // leave the archive in place.
            sourceFile.delete(); //del zip

            Log.d(LOG_TAG, "Unzip finished");

            // Receivers registered for this action learn that the map files are ready.
            sendBroadcast(new Intent("com.beldario.supermap.downloadfinished"));

            tracker.send(new HitBuilders.EventBuilder().setCategory("map")
                    .setAction("vector").setLabel("unzip through service finished").build());

            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

    private void sendEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder().
                setCategory(category).setAction(action).setLabel(label).build());

    }
}
