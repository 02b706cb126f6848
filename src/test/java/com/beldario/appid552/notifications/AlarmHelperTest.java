package com.beldario.appid552.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTest {
    final Context context = RuntimeEnvironment.getApplication();
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * J18: the daily reminder goes off tomorrow between 16:00 and 16:46 (seconds up to 60 roll
     * into the next minute), delivered to AlarmReceiver with the alarm action.
     */
    @Test
    public void scheduleNextDayAlarmSetsTomorrowsReminderInTheAfternoonWindow() {
        new AlarmHelper(context).scheduleNextDayAlarm();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.MINUTE) <= 46);
        assertEquals(AlarmHelper.ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Scheduling again replaces the pending reminder instead of adding a second one.
     */
    @Test
    public void reschedulingKeepsOneReminder() {
        new AlarmHelper(context).scheduleNextDayAlarm();
        new AlarmHelper(context).scheduleNextDayAlarm();

        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
