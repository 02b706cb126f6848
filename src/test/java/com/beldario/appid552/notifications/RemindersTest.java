/*
 * Robolectric tests for the next-day reminder. AlarmHelper arms a single RTC alarm for the next
 * day. Firing it through AlarmReceiver arms the following day's alarm and starts
 * NewMapOrDbService. That service compares the server's map and database build dates with those
 * stored on the device and posts a notification when one differs. The tests choose the weekday by
 * shifting the default time zone, and restore the default zone and locale after each test because
 * both are JVM-wide. Boot completion also re-arms the reminder, and starts the check only when
 * today is the check weekday for the default locale.
 */
package com.beldario.appid552.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.preferences.SettingsActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * J18: the next-day reminder, the weekly update check it starts, and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Captured when the test object is created, so restore can put back the JVM-wide defaults that
     * today() and the tests change.
     */
    final TimeZone zone = TimeZone.getDefault();
    final Locale locale = Locale.getDefault();
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * Moves the device's local time by whole days so that today is the given weekday (the clock
     * itself cannot be set for the JVM's Calendar).
     */
    static void today(int weekday) {
        // Counts the days to move forward, wrapped into 0..6. If today is Friday (6) and Tuesday
        // (3) is asked for, (3 - 6 + 7) % 7 = 4.
        int days = (weekday - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // Adding whole days to the raw offset shifts the date but keeps the time of day for that
        // offset. The new zone has no daylight saving.
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + days * 24 * 3600 * 1000, "device"));
    }

    ShadowAlarmManager.ScheduledAlarm reminder() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Exactly one scheduled alarm is required, so re-arming must replace the earlier alarm
        // rather than add a second one.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * Runs the next service the app started, the update check, as Android would.
     */
    void runUpdateCheck() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails if the next started service is anything but the update check. Starting a service
        // does not run it here, so HostHelper runs its work.
        assertEquals(NewMapOrDbService.class.getName(), intent.getComponent().getClassName());
        HostHelper.runService(intent);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theReminderFiresNextDayAndTheCheckNotifiesANewMap() throws Exception {
        HostHelper.startServer();
        today(Calendar.TUESDAY);
        new AlarmHelper(app).scheduleNextDayAlarm();

        ShadowAlarmManager.ScheduledAlarm alarm = reminder();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Armed on a Tuesday, the alarm must be RTC and fall on Wednesday between 16:00 and 16:46
        // local time. The minute of day is therefore checked as a range.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
        int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        assertTrue(minute >= 16 * 60 && minute <= 16 * 60 + 46);
        assertEquals(AlarmHelper.ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The date is moved to Wednesday before firing. The receiver then arms the next day's
        // alarm, which reminder() confirms is still a single alarm, and starts the update check.
        today(Calendar.WEDNESDAY);
        shadowOf(alarms).fireAlarm(reminder());
        shadowOf(Looper.getMainLooper()).idle();
        reminder();
        runUpdateCheck();

        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.new_offline_map_is_available), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("is_from_service", false));
    }

    @Test
    public void bootRearmsTheReminderAndChecksOnlyOnTheLanguagesWeekday() {
        Locale.setDefault(Locale.ENGLISH);
        today(Calendar.TUESDAY);
        // On a Tuesday with English, the boot broadcast only re-arms the reminder and starts no
        // service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        reminder();
        assertNull(shadowOf(app).getNextStartedService());

        Locale.setDefault(new Locale("ru"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // the reminder armed again replaces the first
        reminder();
        assertEquals(NewMapOrDbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withTheServersMapTheCheckNotifiesANewDatabaseAndWithBothNothing() throws Exception {
        HostHelper.startServer();
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        // With the device's map build date stored, only the database date differs from the
        // server's, so the check reports a new database.
        preferences.saveStringPreferences("map_build_date_v3_device", "1451606400");
        app.startService(new Intent(app, NewMapOrDbService.class));
        runUpdateCheck();
        assertEquals(app.getString(R.string.new_version_db_is_available), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Once the database date is stored too, nothing differs and no notification is posted.
        preferences.saveStringPreferences("db_build_date_device", "1451606400");
        app.startService(new Intent(app, NewMapOrDbService.class));
        runUpdateCheck();
        assertTrue(notifications().isEmpty());
    }
}
