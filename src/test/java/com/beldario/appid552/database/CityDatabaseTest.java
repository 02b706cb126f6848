/*
 * Tests the city database from install to reading. MapScreen.installDatabase puts a ready database
 * in place for reads, and CopyDatabaseService, run through HostHelper.runService, installs a
 * downloaded main.sqlite from external storage. On that path the service carries favourites from
 * the user table into the new markers table and removes the download. It then stores the intent's
 * "newHash" under "sqlite_hash_552" and opens the map with the "offline_map" trigger. Without a
 * download it still opens the map, but stores no hash and leaves "is_db_need_update" at 1.
 */
package com.beldario.appid552.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.map_module.MapHelper;
import com.beldario.appid552.start.CopyDatabaseService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

/**
 * The city database as the start installs it and the screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class CityDatabaseTest {
    final Application context = RuntimeEnvironment.getApplication();

    /**
     * J5: a point's category is named from its server id; an unknown point has none.
     */
    @Test
    public void getPointTypeByServerIdNamesThePointsCategory() {
        MapScreen.installDatabase();
        MapHelper mapHelper = new MapHelper(new MyPreferencesManager(context));

        // Server id 1003 names a category; an unknown id yields an empty string, not null.
        assertEquals("Churches", mapHelper.getPointTypeByServerId(context, "1003"));
        assertEquals("", mapHelper.getPointTypeByServerId(context, "9999"));
    }

    /**
     * J2: a downloaded database replaces the installed one, the user's favourites are flagged
     * again in it, the download is removed and the map opens.
     */
    @Test
    public void copyDatabaseServiceInstallsTheDownloadKeepingFavourites() throws Exception {
        // The service looks for its download at this external-storage path, so the bundled English
        // database is copied there.
        File download = new File(Environment.getExternalStorageDirectory(), "mobotex/main.sqlite");
        FileUtils.copyInputStreamToFile(context.getAssets().open("en/main.sqlite"), download);
        UserTable user = new UserTable(context);
        ContentValues favourite = new ContentValues();
        favourite.put("server_id", 1003);
        favourite.put("favorite", 1);
        // A favourite for server id 1003 goes into the user table before the install, so the test
        // can check that it is flagged again in the new database.
        user.insert(favourite);
        user.closeDatabase();

        Intent intent = new Intent(context, CopyDatabaseService.class).putExtra("newHash", "abc");
        HostHelper.runService(intent);
        Intent started = shadowOf(context).getNextStartedActivity();

        assertEquals(GetDirectionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("offline_map", started.getStringExtra("map_trigger"));
        assertFalse(download.exists());
        // Opens the markers table on the database file name that Settings gives, where the
        // installed database is read.
        MarkersTable markers = new MarkersTable(context, new Settings().getDbFileNameIfDbNotExisting(context));
        // Selecting rows with favorite=1 should find exactly the one favourite carried over.
        SparseArray<HashMap<String, String>> flagged = markers.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        assertEquals(1, flagged.size());
        // The single flagged row sits under key 0 of the SparseArray.
        assertEquals("1003", flagged.get(0).get("server_id"));
        markers.closeDatabase();
        assertEquals("abc", new MyPreferencesManager(context).loadStringPreferences("sqlite_hash_552"));
    }

    /**
     * J2: with no download to install, the installed database stays, the map opens and the
     * update stays due (its hash is not stored).
     */
    @Test
    public void copyDatabaseServiceWithoutTheDownloadKeepsTheUpdateDue() throws Exception {
        MapScreen.installDatabase();
        MyPreferencesManager preferences = new MyPreferencesManager(context);
        preferences.saveIntPreferences("is_db_need_update", 1);

        HostHelper.runService(new Intent(context, CopyDatabaseService.class).putExtra("newHash", "abc"));

        assertEquals(GetDirectionsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // No stored hash and a flag still at 1 mean the next start treats the update as due again.
        assertEquals("", preferences.loadStringPreferences("sqlite_hash_552"));
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));
    }
}
