/*
 * Robolectric runs of the start-up flow. Launcher.run follows the activities from a start intent
 * for up to 60 seconds and returns the last screen. The tests then inspect files under the
 * external "mobotex" folder, the stored preferences and the shadow DownloadManager's request
 * count. HostHelper starts its server and installs the download manager before every test. Other
 * tests drive parts of StartActivity directly: the permission refusal, a stored hash, a ready
 * database file and a failed download.
 */
package com.beldario.appid552.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.Launcher;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.activities.SplashActivity;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J2: the first run from the launcher to the map screen, and the rules it rests on (permissions,
 * the config's database hash, the database fallbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MyPreferencesManager preferences = new MyPreferencesManager(app);
    /**
     * bundledDb is a path relative to the working directory, so these tests expect to run from the
     * module folder.
     */
    final File mobotex = new File(Environment.getExternalStorageDirectory(), "mobotex");
    final File bundledDb = new File("src/main/assets/en/main.sqlite");
    /**
     * refused and dialog are set by refuse() and read afterwards by the test that called it.
     */
    ShadowActivity.PermissionsRequest refused;
    AlertDialog dialog;

    @Before
    public void host() throws Exception {
        // This call is repeated in the offline test's finally block, so later tests start with the
        // same host.
        HostHelper.startServer();
        HostHelper.installDownloadManager();
    }

    int downloadRequests() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /**
     * The table check comes first and creates nothing. A missing table, or one with no rows, gives
     * false.
     */
    boolean cityDatabaseInstalled() {
        MainMenu menu = new MainMenu(app, new Settings().getDbFileName(app, "test"));
        return menu.isTableExistsWithoutCreating() && menu.select(new String[]{"id"}).size() > 0;
    }

    @Test
    public void firstRunInstallsTheMapConfigAndDatabaseAndShowsTheCity() throws Exception {
        // Starting at SplashActivity, like a launcher tap, allows up to 60000 ms for the chain to
        // settle on its last screen.
        Activity screen = Launcher.run(new Intent(app, SplashActivity.class), 60000);

        assertTrue(screen instanceof GetDirectionsActivity);
        assertTrue(new File(mobotex, "offlineMap552-gh/offlineMap552.map").isFile());
        // The zip must be gone while the unpacked map in the -gh folder remains.
        assertFalse(new File(mobotex, "offlineMap552.zip").exists());
        assertEquals("37.596", preferences.loadStringPreferences("map_border_left"));
        assertEquals("55.760", preferences.loadStringPreferences("map_border_top"));
        assertEquals("55.75", preferences.loadStringPreferences("latitude_center"));
        assertEquals("http://api.mt.example/img/banner.png", preferences.loadStringPreferences("top_banner_url"));
        assertEquals("offlineMap552", preferences.loadStringPreferences("offline_map_name"));
        assertEquals(String.valueOf(new File("src/main/assets/offlineMap552-v3.zip").length()),
                preferences.loadStringPreferences("offline_map_file_size_v3"));
        assertEquals(1, downloadRequests());
        assertEquals("main552.sqlite", new Settings().getDbFileName(app, "test"));
        assertFalse(preferences.loadStringPreferences("sqlite_hash_552").isEmpty());
        assertEquals(0, preferences.loadIntPreferences("is_db_need_update"));
        assertTrue(((GetDirectionsActivity) screen).listView.getAdapter().getCount() > 0);
    }

    @Test
    public void withoutNetworkTheCachedConfigAndTheBundledDatabaseAreUsed() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty("http.proxyPort", "1");
        Activity screen;
        // The finally block calls startServer again, so later tests have the host back even when
        // this run throws.
        try {
            screen = Launcher.run(new Intent(app, SplashActivity.class), 60000);
        } finally {
            HostHelper.startServer();
        }

        assertTrue(screen instanceof GetDirectionsActivity);
        assertEquals("55.75", preferences.loadStringPreferences("latitude_center"));
        assertEquals(0, downloadRequests());
        assertTrue(cityDatabaseInstalled());
    }

    /**
     * Builds StartActivity and answers its last permission request with PERMISSION_DENIED for
     * every permission asked (the results array has the request's length). It then presses the
     * positive button of the dialog that follows. The main looper is idled afterwards so that work
     * posted by the click runs before the test checks intents and finishing.
     */
    StartActivity refuse() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Intents started during setup are dropped, so getNextStartedActivity in the tests returns
        // only what follows the refusal.
        shadowOf(app).clearNextStartedActivities();
        refused = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[refused.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, results);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void refusedPermissionsOfferTheAppSettings() {
        StartActivity activity = refuse();

        // With no rationale set, the shadow package manager answers false, so the button leads to
        // the app's settings.
        assertEquals(app.getString(R.string.settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.beldario.appid552", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsThatMayBeExplainedAreAskedAgain() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        StartActivity activity = refuse();

        assertEquals(app.getString(R.string.default_try_again), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The comparison is by identity: a new request object means the permissions were asked
        // again after the click.
        assertTrue(shadowOf(activity).getLastRequestedPermission() != refused);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unchangedDatabaseHashOpensTheMapWithoutDownloading() throws Exception {
        // This is the MD5 of the bundled file as 32 lowercase hex digits. A BigInteger with signum
        // 1 stays positive, and %032x pads leading zeros, so a digest starting with byte 0x0a
        // gives "0a…" rather than "a…".
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(bundledDb.toPath()))));
        preferences.saveStringPreferences("sqlite_hash_552", hash);
        // The update flag is raised as well, yet the expected outcome is the map with no download
        // request.
        preferences.saveIntPreferences("is_db_need_update", 1);

        Activity screen = Launcher.run(new Intent(app, StartActivity.class).putExtra("is_need_easymap_activity", true), 60000);

        assertTrue(screen instanceof GetDirectionsActivity);
        assertEquals(0, downloadRequests());
    }

    @Test
    public void downloadedDatabaseOfTheConfigSizeIsInstalledAsTheCityDatabase() throws Exception {
        FileUtils.copyFile(bundledDb, new File(mobotex, "main.sqlite"));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class,
                new Intent(app, StartActivity.class).putExtra("is_need_easymap_activity", true)).setup().get();
        shadowOf(app).clearNextStartedActivities();
        // The config size is set to the copied file's length so that the size check on the
        // downloaded file matches.
        activity.config.dbSize = bundledDb.length();

        activity.ensureDatabase();

        assertEquals("main552.sqlite", new Settings().getDbFileName(app, "test"));
        assertTrue(cityDatabaseInstalled());
        // The intent is read from the application's queue, not the activity's.
        assertEquals(GetDirectionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedDatabaseDownloadEndsItsProgress() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.downloadDatabase(1, "http://api.mt.example/files/en/missing.sqlite");
        HostHelper.completeDownloads();

        // join waits at most 3000 ms, so a progress thread that never ends fails the assertion
        // instead of hanging the run.
        activity.progressThread.join(3000);
        assertFalse(activity.progressThread.isAlive());
    }
}
