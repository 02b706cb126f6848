/*
 * Robolectric tests for the offline map button in Settings, a DownloadButton whose label follows
 * the map's state. It shows download when no map is present, cancel with progress during a
 * download, delete when the map folder exists, and renew when the server's build date is newer
 * than the device's. Each test first stores the server's config, then may fake an earlier install
 * by creating the folder, its .map file and a saved build date. A finished download hands off to
 * UnZipService, which the tests run by hand to unpack the archive.
 */
package com.beldario.appid552.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.map_module.UnZipService;
import com.beldario.appid552.menu.DownloadButton;
import com.beldario.appid552.notifications.NewMapOrDbService;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J16: the offline map named by the config, downloaded, renewed and deleted from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapDownloadTest {

    /**
     * Stores the server's config as SplashActivity has it stored: NewMapOrDbService started without
     * notifications, run to the end of its work.
     */
    static void storeConfig() throws Exception {
        HostHelper.startServer();
        // Runs the service to completion, so the config is already stored when Settings opens and
        // the button reads it.
        HostHelper.runService(new Intent(RuntimeEnvironment.getApplication(), NewMapOrDbService.class).putExtra("show_notifications", false));
    }

    static File mapFolder() {
        return new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap552-gh");
    }

    /**
     * The map as a device has it after an earlier download: its folder, and its build date.
     */
    static void installMap(String buildDate) throws IOException {
        // mkdirs returns false for an existing folder, so the folder must be absent when the test
        // starts. The empty .map file is enough for the button to show delete.
        assertTrue(mapFolder().mkdirs());
        assertTrue(new File(mapFolder(), "offlineMap552.map").createNewFile());
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveStringPreferences("map_build_date_v3_device", buildDate);
    }

    static DownloadButton openSettings() {
        // Settings is built fresh on each call, so a second call shows the label computed from the
        // current state rather than the old button's label.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.settings_vector_button);
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void downloadsAndUnzipsTheMapThenOffersDelete() throws Exception {
        storeConfig();
        DownloadButton button = openSettings();
        assertEquals(text(R.string.default_download), button.getText());

        button.performClick();
        // Completing the download starts UnZipService. The service is then created and given one
        // start command by hand, because a started service does not run here on its own.
        HostHelper.completeDownloads();
        Intent unzip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UnZipService.class, unzip).create().startCommand(0, 1);

        assertTrue(new File(mapFolder(), "offlineMap552.map").isFile());
        // The archive is removed after unpacking, leaving only the map folder.
        assertFalse(new File(mapFolder().getParentFile(), "offlineMap552.zip").exists());
        assertEquals(text(R.string.default_delete), button.getText());
        assertEquals(text(R.string.default_delete), openSettings().getText());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        storeConfig();
        DownloadButton button = openSettings();
        button.performClick();
        // Right after the first click, the label changes to cancel with 0% progress.
        assertEquals(text(R.string.default_cancel) + " (0%)", button.getText());

        // A second click cancels the download. Completing downloads afterwards starts no unzip
        // service, leaves no archive and restores the download label.
        button.performClick();
        HostHelper.completeDownloads();

        assertEquals(text(R.string.default_download), button.getText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(new File(mapFolder().getParentFile(), "offlineMap552.zip").exists());
    }

    @Test
    public void deleteRemovesTheMapFolderOnceConfirmed() throws Exception {
        storeConfig();
        installMap("1451606400");
        DownloadButton button = openSettings();
        assertEquals(text(R.string.default_delete), button.getText());

        button.performClick();
        // Deletion waits for the positive dialog button. Idling the main looper then runs the
        // deletion and the label update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mapFolder().exists());
        assertEquals(text(R.string.default_download), button.getText());
    }

    @Test
    public void aNewerServerMapIsOfferedAsUpdateThatDownloadsAfresh() throws Exception {
        storeConfig();
        // The stored date is older than the server's, so the label is renew. One click deletes the
        // old folder and enqueues exactly one new download.
        installMap("1400000000");
        DownloadButton button = openSettings();
        assertEquals(text(R.string.renew), button.getText());

        button.performClick();

        assertFalse(mapFolder().exists());
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(text(R.string.default_cancel) + " (0%)", button.getText());
    }
}
