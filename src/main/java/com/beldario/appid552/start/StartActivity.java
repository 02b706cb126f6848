/*
 * Runs the app's launch screen: it gets the storage and fine-location permissions, checks that the
 * system download provider is enabled, then creates the mobotex folder on external storage, starts
 * BinderService, copies and unpacks the bundled offline map, and requests the center-menu data.
 * The main activity is launched at most once, guarded by navigated. Three paths can reach it: a
 * 1.5-second timer when a database hash is already stored, ensureDatabase when a usable local
 * database exists or can be installed, or code that downloads the database through
 * StartDownloadReceiver. Progress bars, preferences and the DownloadHelper are created in onCreate
 * and shared by all of these paths.
 */
package com.beldario.appid552.start;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.binder_module.BinderService;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.DownloadHelper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.theme.ThemeColor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StartActivity extends Activity {
    /**
     * Built in onCreate from the app id; sqliteHash and dbSize are read from it when the database
     * is downloaded or installed from external storage.
     */
    public MainJsonHelper config;
    ProgressBar progressBar, dbProgressBar;
    TextView dbProgressText;
    MyPreferencesManager preferences;
    Intent mainIntent;
    public StartDownloadReceiver downloadReceiver;
    DownloadHelper downloadHelper;
    public boolean launched = false;
    /**
     * Thread returned by DownloadHelper.showProgress; onResume starts a new one only when this is
     * null or no longer alive.
     */
    Thread progressThread;
    final String tag = "StartActivity";
    private TextView launchStatusView;
    /**
     * Preference key "sqlite_hash_" + appId, set in onCreate; a non-empty stored value lets the
     * timer launch the main activity without waiting.
     */
    String sqliteHashKey = "";
    protected String appId = "";
    private final int startCode = 165;
    private final int permissionRequestCode = 417;
    /**
     * Set by the first launchMainActivity call so that later calls from the timer, ensureDatabase
     * or the receiver do nothing.
     */
    boolean navigated = false;

    /**
     * Extracts a zip entry (file or directory) into the destination directory
     *
     * @param zipFile archive the entry belongs to
     * @param entry   entry to extract
     * @param dest    destination directory
     * @throws IOException
     */
    private void extractEntry(ZipFile zipFile, ZipEntry entry, String dest) throws IOException {
        // Directory entries only create the folder; files also create any missing parent, since
        // archives may list a file before its folder or omit the folder entry.
        if (entry.isDirectory()) {
            File dir = resolveEntryFile(entry, dest);
            if (!dir.exists()) {
                makeDir(dir);
            }
        } else {

            File file = resolveEntryFile(entry, dest);
            if (!file.getParentFile().exists()) {
                makeDir(file.getParentFile());
            }


            Log.d(tag, "Extracting: " + entry);
            // Both streams are closed by try-with-resources even when the copy throws; the
            // IOException then reaches unzipFile, which reports failure.
            try (InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                IOUtils.copy(in, out);
            }
        }
    }

    /**
     * Maps an entry name to its canonical path under dest and rejects any entry that lands outside
     * it.
     */
    private File resolveEntryFile(ZipEntry entry, String dest) throws IOException {
        File base = new File(dest).getCanonicalFile();
        File file = new File(base, entry.getName()).getCanonicalFile();
        // Example: dest /sdcard/mobotex and entry a/b.map give /sdcard/mobotex/a/b.map, which is
        // accepted; entry ../x gives /sdcard/x and throws. The added separator stops a sibling
        // such as /sdcard/mobotex2 from matching the prefix.
        if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the destination directory: " + entry.getName());
        }
        return file;
    }

    /**
     * aLast true gives a Settings button that opens the app details screen and finishes this
     * activity; false gives a Try again button that asks for the permissions again. The dialog
     * cannot be dismissed, so one of these always runs.
     */
    private void showPermissionDialog(final boolean aLast) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String msg = "You can not use the application if you do not allow access to the disk and to the GPS";
        if (Locale.getDefault().getLanguage().equals("ru")) {
            msg = "Вы не можете пользоваться приложением, если не разрешите доступ к диску и к GPS";
        }
        alert.setMessage(msg);
        alert.setPositiveButton(aLast?getString(R.string.settings):getString(R.string.default_try_again),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (aLast) {
                    openAppSettings();
                    finish();
                } else {
                    checkPermissions();
                }
            }
        });
        alert.setCancelable(false);
        alert.show();
    }


    /**
     * Copies the asset offlineMap<appId>-v3.zip to mobotex/<fileName> and returns false on any
     * IOException. The mobotex folder must already exist, which startAppFlow ensures before this
     * task starts.
     */
    private boolean copyOfflineMap(String fileName) {
        InputStream mapIS = null;
        OutputStream mapOS = null;
        try {
            // Example: with appId 7, the asset offlineMap7-v3.zip is written to
            // mobotex/offlineMap7.zip.
            String assetFileName = "offlineMap" + appId + "-v3.zip";
            mapIS = getAssets().open(assetFileName);
            String outFileName = Environment.getExternalStorageDirectory() + "/mobotex/" + fileName;
            mapOS = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; the 1024-byte chunks are
            // written exactly as read.
            while ((length = mapIS.read(buffer)) > 0) {
                mapOS.write(buffer, 0, length);
            }
            mapOS.flush();
            mapOS.close();
            mapIS.close();
            return true;
        } catch (IOException e) {
            Log.d(tag, "Map copy IOException");
            return false;
        } finally {
            IOUtils.closeQuietly(mapOS);
            IOUtils.closeQuietly(mapIS);
        }
    }

    /**
     * Called only for paths that do not exist yet, so a false result from mkdirs means creation
     * failed; the RuntimeException is caught by unzipFile's general catch.
     */
    private void makeDir(File dir) {

        Log.d(tag, "Creating dir " + dir.getName());
        if (!dir.mkdirs())
            throw new RuntimeException("Can not create dir " + dir);
    }

    /**
     * Unzips the offline map archive in the mobotex folder and deletes the archive
     *
     * @param fileName
     * @return true if unzipping is successful
     */
    private boolean extractAndDelete(String fileName) {
        // The archive is unpacked into its own folder, mobotex. It is deleted only after a full
        // extraction; on failure it stays, along with any files already written.
        File zipFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + fileName);
        if (unzipFile(zipFile)) {
            //remove zip file
            zipFile.delete();
            return true;
        } else {
            return false;
        }
    }


    /**
     * If the download provider is disabled, the user can open its settings or close the app, and
     * this activity finishes either way. Otherwise the rest of startup runs.
     */
    private void startAppFlow() {


        if (!isDownloadManagerEnabled()) {
            logEvent("start", "download manager", "not active");
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("Download Manager not active. Activate?");
            alert.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    logEvent("start", "download manager", "try active");
                    openDownloadManagerSettings();
                    finish();
                }
            });

            alert.setNegativeButton(getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    logEvent("start", "download manager", "close app");
                    finish();
                }
            });
            alert.setCancelable(false);
            alert.show();

        } else {
            // The folder must exist before the map task writes into it; the timer and the map copy
            // then run side by side.
            createMobotexDir();
            //launch service
            startBinderService();
            scheduleTimerLaunch();
            startMapCopyTask();
        }
    }

    private void startBinderService() {
        Intent bindIntent = new Intent(this, BinderService.class);
        startService(bindIntent);
    }

    /**
     * Opens the details page of the system download provider so the user can enable it.
     */
    final void openDownloadManagerSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general application list when the details screen cannot be
            // resolved.
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Any state other than the three disabled ones, including the default state, counts as
     * enabled.
     */
    private boolean isDownloadManagerEnabled() {
        int state = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    /**
     * Shows the receiving-data status, then after 1500 ms launches the main activity only if a
     * database hash is stored and no update is pending.
     */
    private void scheduleTimerLaunch() {
        launchStatusView.setText(R.string.start_begin_receive_data);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                int flRescan = preferences.loadIntPreferences("is_db_need_update");
                // Returns when is_db_need_update is nonzero or no hash is stored; in that case
                // another path has to launch the main activity.
                if (preferences.loadStringPreferences(sqliteHashKey).equals("")||flRescan != 0) {
                    return;
                }
                Log.d(tag, "Launch by timer");
                launchMainActivity();
            }

        }, 1500);
    }

    /**
     * Called after the map task ends, whether or not the copy succeeded.
     */
    final void downloadCenterMenu() {
        logEvent("start", "main json", "start download");
        // The URL comes from Settings; MyTaskGet receives this activity and the tag
        // "StartActivity".
        new MyTaskGet(this, "StartActivity").execute(new Settings().getCenterMenuUrl(this));
    }

    /**
     * Sends a Flurry event named startStr with a single key/value parameter; a null or empty value
     * is sent as "load".
     */
    public void logEvent(String startStr, String key, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        Map<String, String> articleParams2 = new HashMap<>();
        articleParams2.put(key, value);
        FlurryAgent.logEvent(startStr, articleParams2);
    }

    /**
     * The map counts as present only when the folder offlineMap<appId>-gh exists and holds
     * offlineMap<appId>.map; only then is the copy skipped.
     */
    final boolean isMapExists() {
        if (new File(Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh").isDirectory()
                && new File(Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh/offlineMap" + appId + ".map").exists()
                ) {
            Log.d(tag, "Map exist");
            return true;
        }
        return false;
    }

    /**
     * Create dir mobotex if not exists
     *
     * @return true if create success
     */
    private boolean createMobotexDir() {
        // Returns true only when the folder was just created; an existing folder or a failed
        // mkdirs both return false.
        String mobotexDir = Environment.getExternalStorageDirectory() + "/mobotex/";
        File mobotex = new File(mobotexDir);
        if (!mobotex.isDirectory()) {
            return mobotex.mkdirs();
        }
        return false;
    }

    /**
     * On Android 6.0 and later, requests whichever of the two permissions is missing; the answer
     * arrives in onRequestPermissionsResult. With both already granted, or on older versions,
     * startup continues at once.
     */
    final void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Marshmallow+ Permission APIs
            List<String> permissionsNeeded = new ArrayList<String>();
            int hasStoragePermission = checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasGPSPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);


            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED){
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);}

            if (hasGPSPermission != PackageManager.PERMISSION_GRANTED){
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);}

            // Only the missing permissions are requested, in a single request using
            // permissionRequestCode.
            if (permissionsNeeded.size() > 0) {
                Log.d(tag, "hasStoragePermission = " + hasStoragePermission);
                Log.d(tag, "hasGPSPermission = " + hasGPSPermission);

                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),permissionRequestCode);
            } else {
                startAppFlow();
            }
        } else {
            // Pre-Marshmallow
            startAppFlow();
        }
    }

    /**
     * Opens this app's system details page so the user can grant the permissions by hand.
     */
    final void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 446);
    }

    /**
     * Copies and unpacks the map off the main thread, then requests the center menu on the main
     * thread in onPostExecute.
     */
    protected void startMapCopyTask() {

        AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

            // Does nothing when the map already exists. Otherwise it copies the asset to
            // offlineMap<appId>.zip and unpacks it. Every outcome returns null, so the next step
            // cannot tell success from failure.
            protected Void copyMap(Void... params) {
                if (!isMapExists()) {
                    String mapZipName = "offlineMap" + appId + ".zip";
                    if (copyOfflineMap(mapZipName)) {
                        if (extractAndDelete(mapZipName)) {
                            Log.d(tag, "Map copied success");
                            return null;
                        }
                    }
                }
                Log.d(tag, "Map not copied");
                return null;
            }

            protected void onMapCopied(Void result) {
                downloadCenterMenu();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return copyMap();
            }

            @Override
            protected void onPostExecute(Void param) {
                onMapCopied(param);
            }
        };
        // On Honeycomb and later, executeOnExecutor runs the task on the thread pool so that other
        // AsyncTasks cannot delay it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        else
            mTask.execute();
    }

    /**
     * Does nothing when baseUrl is null or empty. Otherwise it registers StartDownloadReceiver for
     * download-complete and notification-click broadcasts before starting, so the completion
     * broadcast is not missed.
     */
    protected void downloadDatabase(float version, String baseUrl) {
        if (baseUrl != null && !baseUrl.equals("")) {

            downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferences);
            // The receiver gets the new hash only when the configuration supplies one.
            if (config.sqliteHash != null) {
                downloadReceiver.setNewHash(config.sqliteHash);
            }

            //register receiver for getting status of downloading
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            // Unregistered by launchMainActivity or onDestroy; both catch IllegalArgumentException
            // in case it is already gone.
            registerReceiver(downloadReceiver, intentFilter);

            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
            NetworkInfo i = cm.getActiveNetworkInfo();

            // Downloads only when the active network is connected and available; then both
            // database progress views are shown and a progress thread is started.
            if (i != null && i.isConnected() && i.isAvailable()) {
                Log.d(tag, "startDownloadingDatabase");
                logEvent("start", "db updater", "start download");
                downloadHelper.startDownloadSQLite(version, baseUrl);
                dbProgressBar.setVisibility(View.VISIBLE);
                dbProgressText.setVisibility(View.VISIBLE);
                progressThread = downloadHelper.showProgress(dbProgressBar, dbProgressText, null, 2);
            } else {
                // Without a usable network, each failed condition is logged separately, then the
                // database already on the device is used instead.
                if (i == null) {
                    logEvent("start", "db updater", "start download, connection failed, i==null");
                }
                if (i != null && !i.isConnected()) {
                    logEvent("start", "db updater", "start download, connection failed, i.isConnected==false");
                }
                if (i != null && !i.isAvailable()) {
                    logEvent("start", "db updater", "start download, connection failed, i.isAvailable==false");
                }
                ensureDatabase();
            }
        }

    }

    /**
     * Unpacks every entry next to the archive, in archive order. Any exception, including a
     * rejected entry path or a failed folder creation, stops extraction and returns false.
     */
    public boolean unzipFile(File zipFile) {
        boolean success = false;
        String unzipPath = zipFile.getParent();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> enums = zip.entries();
            while (enums.hasMoreElements()) {
                ZipEntry entry = enums.nextElement();
                extractEntry(zip, entry, unzipPath);
            }
            success = true;
        } catch (ZipException ex) {
            success = false;
        } catch (IOException ex) {
            success = false;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Only the first call has any effect. It sets the progress bar to 100 and saves
     * map_setting_type_user as 2, then opens GetDirectionsActivity with map_trigger offline_map
     * when the launching intent asked for it, and otherwise finishes.
     */
    public void launchMainActivity() {
        if (!navigated) {
            navigated = true;

        progressBar.setProgress(100);
        preferences.saveIntPreferences("map_setting_type_user", 2);
        if (getIntent().getBooleanExtra("is_need_easymap_activity", false)) {
            Log.d(tag, "Start MainActivity");
            try {
                mainIntent.putExtra("map_trigger", "offline_map");
                startActivity(mainIntent);
            } catch (IllegalArgumentException e) {
                logEvent("start", "startMainActivity", "IllegalArgumentException 1");
            }
        } else {
            finish();
        }
        // The download receiver is unregistered here too, so it does not outlive the launch; a
        // second unregister throws IllegalArgumentException, which is only logged.
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                logEvent("start", "startMainActivity", "IllegalArgumentException 2");
            }
        }
    }
    }

    /**
     * Used when the database cannot be downloaded. An existing table with at least one row
     * launches the main activity. Otherwise it tries, in order, main.sqlite on external storage
     * and then the bundled asset; if both fail, it shows an installation error dialog.
     */
    protected void ensureDatabase() {
        logEvent("start", "installation db error", "loads");
        MainMenu db = new MainMenu(this, new Settings().getDbFileName(this, tag));
        // Only the id column is selected, just to count rows; an empty table does not launch, so a
        // missing database can still be downloaded.
        if (db.isTableExists()) {
            logEvent("start", "installation db error", "db exist");
            // if database already exist check if there are any entries
            SparseArray<HashMap<String, String>> menuCollection =
                    db.select(new String[]{"id"});
            db.closeDatabase();
            if (menuCollection.size() > 0&&!navigated) {
                launchMainActivity();
            }
        } else {
            logEvent("start", "installation db error", "db isn't exist");
            int flDbFileCopied = 0;
            final String dbPath = Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite";
            File dbFile = new File(dbPath);
            // The external file is used only when it is non-empty and its length matches
            // config.dbSize exactly, for example 1048576 bytes for both; any other size goes to
            // the asset copy.
            if (dbFile.length() != 0) {
                if (dbFile.length() == config.dbSize) {
                    logEvent("start", "installation db error", "db file exist");

                    new UserTable(this).closeDatabase();
                    // The file is copied into the directory that holds user_db.sqlite, under the
                    // name the tables open (main552.sqlite).
                    File destFile = new File(getDatabasePath("user_db.sqlite").getParent());
                    try {
                        FileUtils.copyFile(dbFile, new File(destFile, new Settings().getDbFileNameIfDbNotExisting(this)));
                        logEvent("start", "installation db error", "db file exist copy complete");
                        Log.d(tag, "Копирование выполнено");
                        flDbFileCopied = 1;
                    } catch (IOException e) {
                        Log.d(tag, "Ошибка копирования");
                        logEvent("start", "installation db error", "db file exist copy error");
                    }
                }
            }
            // flDbFileCopied is 1 only after copyFile returned without an exception.
            if (flDbFileCopied != 0) {
                launchMainActivity();
                db.closeDatabase();
                return;
            } else {
                // Falls back to the copy bundled in the app's assets; the table check afterwards
                // decides between launching and the error dialog.
                db.copyDatabaseFromAsset();
                if (db.isTableExists()) {
                    logEvent("start", "installation db error", "db exist, copied");
                    launchMainActivity();
                    db.closeDatabase();
                    return;
                } else {
                    logEvent("start", "installation db error", "db isn't exist, copied fail");
                    // The error dialog's Try again finishes this activity and starts a new
                    // StartActivity, so the whole flow runs again from onCreate.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.installation_error));
                    builder.setPositiveButton(getResources().getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            startActivity(new Intent(StartActivity.this, StartActivity.class));
                        }
                    });
                    // Shown through runOnUiThread, so the dialog is built correctly even when this
                    // method is called from a thread other than the main one.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }
        }
        db.closeDatabase();
    }

    /**
     * Sets up preferences, helpers, views and the theme first, then starts the permission and
     * startup flow, which needs launchStatusView and the configuration.
     */
    @TargetApi(16)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new MyPreferencesManager(this);
        mainIntent = new Intent(this, GetDirectionsActivity.class);

        downloadHelper = new DownloadHelper(this);
        appId = new Settings().getAppId(this);
        // appId must be read before this key and the MainJsonHelper are built.
        sqliteHashKey = "sqlite_hash_" + appId;
        setContentView(R.layout.start);

        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb);
        dbProgressText = (TextView) findViewById(R.id.start_progressBarDb_int);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.start_main_layout);
        ThemeColor theme = new ThemeColor(this);
        int titleColor = theme.getTitleColor();
        // A title color of 0 keeps the layout's own background.
        if (titleColor != 0)
            mainLayout.setBackgroundColor(titleColor);

        TextView startText = (TextView) findViewById(R.id.start_text);
        startText.setText(getString(R.string.app_name));
        launchStatusView = (TextView) findViewById(R.id.start_launchstatus);


        config = new MainJsonHelper(this, preferences, appId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logEvent("start", "permission", "first");
            checkPermissions();
        } else {
            // Pre-Marshmallow
            startAppFlow();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        // the database download's receiver, if launchMainActivity or the receiver has not
        // unregistered it (e.g. it was registered after the timer launch had finished this activity)
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only permissionRequestCode is handled here; other codes go to the superclass.
        switch (requestCode) {
            case permissionRequestCode:{
                // Marshmallow+ Permission APIs
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isPermissionOk = true;
                    // Any single denial fails the check. With an empty grantResults array the loop
                    // does not run, and the flow continues as if granted.
                    for (int result:grantResults){
                        if (result != PackageManager.PERMISSION_GRANTED){
                            isPermissionOk = false;
                            break;
                        }

                    }

                    if (!isPermissionOk) {
                        Log.d(tag, "shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) = " + shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
                        Log.d(tag, "shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) = " + shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                        // After a denial, false for both rationale checks means the system will
                        // not show the prompt again, so only the Settings route is offered.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                            logEvent("start", "permission", "alert 1");
                            showPermissionDialog(true);
                        } else {
                            logEvent("start", "permission", "alert 2");
                            showPermissionDialog(false);
                        }
                    } else {
                        logEvent("start", "permission", "last");
                        // Permissions Granted
                        startAppFlow();
                    }
                } else {
                    // Pre-Marshmallow
                    logEvent("start", "permission", "last");
                    startAppFlow();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the progress display after the activity returns to the foreground; a thread
        // that is still running is kept.
        if (progressThread == null || (progressThread != null && !progressThread.isAlive())) {
            progressThread = downloadHelper.showProgress(dbProgressBar, dbProgressText, null, 2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }


    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

}
