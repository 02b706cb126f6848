/*
 * Extracts a zip archive into the directory that contains it on a background AsyncTask, and
 * reports progress as a percentage. Each entry goes through unzipEntry, which uses resolveEntry to
 * reject names whose canonical path falls outside that directory. After every entry is written,
 * the archive is deleted and the MapActivity is told the extraction finished. Any exception ends
 * the task with null, which leaves the archive in place and skips the finish callback.
 */
package com.beldario.appid552.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.activities.MapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

    static final String LOG_TAG = "UnZipHelper";

    /**
     * mkdirs returning false is turned into a RuntimeException. unzipFile catches it in its
     * generic Exception branch, so it fails the whole extraction.
     */
    private static void createDir(File dir) {
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. With outputDir "/d/x",
     * the name "../y" resolves to "/d/y", which does not start with "/d/x/", so an IOException is
     * thrown.
     */
    private static File resolveEntry(String outputDir, String name) throws IOException {
        String basePath = new File(outputDir == null ? "" : outputDir).getCanonicalPath();
        // Adding the separator keeps a sibling such as "/d/xy" from passing the prefix test for
        // "/d/x".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(outputDir, name);
        String targetPath = target.getCanonicalPath();
        // A name that resolves to the base directory itself is allowed.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
            throws IOException {
        // Directory entries are only created, never written, and an existing directory is left as
        // it is.
        if (entry.isDirectory()) {
            File path = resolveEntry(outputDir, entry.getName());
            if (!path.exists()) {
                createDir(path);
            }
            return;
        }

        File outputFile = resolveEntry(outputDir, entry.getName());
        // The parent is created here too, because a file entry can come before its directory
        // entry, or the archive may have none.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        // Both streams are closed even when the copy throws or the output cannot be opened.
        try (BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    public void unzipFile(final MapActivity context, final File mFile,final ProgressBar progressBar,final TextView textView){
        AsyncTask<File, Integer, Integer> task = new AsyncTask<File, Integer, Integer>() {
            @Override
            protected Integer doInBackground(File... files) {
                Log.d(LOG_TAG,"Start unzip");
                Integer success = null;
                // The archive is closed whether the entries unzip or not, so it is not open when deleted.
                try (ZipFile zipfile = new ZipFile(files[0])) {
                    // The entry count is the denominator for the progress percentage.
                    int entries = zipfile.size();
                    int entry_number=0;
                    Enumeration<? extends ZipEntry> enumeration = zipfile.entries();

                    while (enumeration.hasMoreElements()) {
                        ZipEntry zip_entry = enumeration.nextElement();
                        // Entries are extracted next to the archive, into its parent directory.
                        unzipEntry(zipfile, zip_entry, files[0].getParent());
                        entry_number++;
                        // Integer percentage after each entry; with 8 entries the third reports
                        // 300 / 8 = 37.
                        publishProgress(entry_number * 100 / entries);
                    }
                    success = 1;
                } catch (IOException e) {
                    Log.d(LOG_TAG, "IOException", e);
                    // Returning here skips the delete below, so the archive stays on disk after a
                    // failure.
                    return null;
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Exception", e);
                    return null;
                }

                // Runs only after the try-with-resources has closed the archive. Its return value
                // is ignored.
                files[0].delete();
                return success;
            }

            @Override
            protected void onPostExecute(Integer success) {
                Log.d(LOG_TAG,"Finished unzip");
                // A null result means extraction failed, and the UI is left as it is.
                if (success != null) {

                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("vector", "unzip through activity finished");
                    FlurryAgent.logEvent("map", articleParams);

                    context.onUnzipFinished();
                    // The fragment's downloading state is reset only when it exists and is
                    // visible.
                    if (context.downloadMapFragment != null && context.downloadMapFragment.isVisible())
                        context.downloadMapFragment.setDownloading(false);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Progress is shown only when both views were given.
                if (progressBar != null && textView != null) {
                    progressBar.setProgress(values[0]);
                    textView.setText(values[0] + "%");
                }
            }
        };

        // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool lets
        // this run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
        } else {
            task.execute(mFile);
        }
    }
}
