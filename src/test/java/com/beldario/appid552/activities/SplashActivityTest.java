/*
 * Checks where the launchers route, which depends on two preferences. An empty "sqlite_hash_552"
 * or a set "is_db_need_update" leads to StartActivity, while a stored hash with no pending update
 * leads to GetDirectionsActivity with map_trigger "offline_map". Each test runs a router through
 * started() and then reads the next started activity, the started service and the alarm manager's
 * schedule. On the map path the splash also starts NewMapOrDbService with notifications off, and
 * only the setup path schedules the reminder alarm. MainStart routes the same way but starts no
 * service.
 */
package com.beldario.appid552.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.notifications.NewMapOrDbService;
import com.beldario.appid552.start.MainStart;
import com.beldario.appid552.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: the launcher activity (and MainStart) routes by the stored database hash.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MyPreferencesManager preferences = new MyPreferencesManager(app);

    /**
     * Asserts that the router finished itself after handing over, then pops the intent of the
     * screen it started from the application's queue.
     */
    Intent started(Class<? extends Activity> router) {
        Activity activity = Robolectric.buildActivity(router).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    boolean reminderScheduled() {
        // Any scheduled alarm counts, so this tells only whether the reminder was set, not when it
        // fires.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null;
    }

    @Test
    public void firstStartSchedulesTheReminderAndOpensTheSetup() {
        Intent next = started(SplashActivity.class);

        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_need_easymap_activity", false));
        assertTrue(reminderScheduled());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void currentDatabaseChecksForUpdatesQuietlyAndOpensTheMap() {
        preferences.saveStringPreferences("sqlite_hash_552", "1f0e");

        Intent next = started(SplashActivity.class);

        assertEquals(GetDirectionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("offline_map", next.getStringExtra("map_trigger"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NewMapOrDbService.class.getName(), service.getComponent().getClassName());
        // The default is true, so reading false proves the extra was put as false.
        assertFalse(service.getBooleanExtra("show_notifications", true));
        assertFalse(reminderScheduled());
    }

    @Test
    public void pendingDatabaseUpdateOpensTheSetup() {
        preferences.saveStringPreferences("sqlite_hash_552", "1f0e");
        // With the hash stored, the pending-update flag alone sends routing back to setup, and no
        // update check starts.
        preferences.saveIntPreferences("is_db_need_update", 1);

        Intent next = started(SplashActivity.class);

        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mainStartRoutesLikeTheSplashWithoutTheUpdateCheck() {
        // The first MainStart run has no hash and takes the setup path, scheduling the reminder;
        // the hash is stored only afterwards, so the second run takes the map path.
        assertEquals(StartActivity.class.getName(), started(MainStart.class).getComponent().getClassName());
        assertTrue(reminderScheduled());
        preferences.saveStringPreferences("sqlite_hash_552", "1f0e");

        Intent next = started(MainStart.class);

        assertEquals(GetDirectionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("offline_map", next.getStringExtra("map_trigger"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
