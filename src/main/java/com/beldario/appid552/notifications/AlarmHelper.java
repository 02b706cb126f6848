/*
 * Schedules one reminder broadcast to AlarmReceiver at a random moment around 16:00 to 16:45 on
 * the next day. Each call builds the target time, wraps the alarm action in a PendingIntent and
 * hands it to AlarmManager. The request code and action never change and FLAG_UPDATE_CURRENT is
 * used, so a new call replaces the pending alarm instead of adding a second one.
 */
package com.beldario.appid552.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

	AlarmManager alarmManager;
	Context context;

	final String logTag = "AlarmHelper";

	public static String ALARM_ACTION = "com.beldario.alarm_action";
	final int requestCode = 146;

	public AlarmHelper(Context contextArg) {
		Log.d(logTag, "Constructor call");
		alarmManager = (AlarmManager) contextArg
				.getSystemService(Context.ALARM_SERVICE);
		context = contextArg;
	}

	private int randomBetween(int min, int max) {
		// Both ends are inclusive: nextInt(max - min + 1) gives 0 to max - min, so
		// randomBetween(0, 45) returns 0 to 45.
		return new Random().nextInt(max - min + 1) + min;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setExactAlarm(AlarmManager alarmManager, long firstAlarmTime,
			PendingIntent pendingIntent) {

		// RTC fires by wall-clock time without waking a sleeping device. setExact keeps the system
		// from shifting the time, which plain set may do from KitKat on.
		alarmManager.setExact(AlarmManager.RTC, firstAlarmTime,
				pendingIntent);

	}

	private PendingIntent createAlarmIntent() {

		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ALARM_ACTION);
		return PendingIntent.getBroadcast(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Calendar buildNextDayCalendar() {

		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.HOUR_OF_DAY, 16);
		int minutes = randomBetween(0, 45);
		calendar.set(Calendar.MINUTE, minutes);
		int sec = randomBetween(0, 60);
		calendar.set(Calendar.SECOND, sec);
		// Hour, minute and second are set on today's date before one day is added. A call at 09:00
		// and a call at 20:00 therefore both target tomorrow afternoon. Milliseconds stay as taken
		// from the current time.
		calendar.add(Calendar.DAY_OF_WEEK, 1);

		return calendar;
	}

	public void scheduleNextDayAlarm() {

		Log.d(logTag, "setNextDayTask call");

		// Calendar Obj
		Calendar calendar = buildNextDayCalendar();

		// Intent + PendingIntent Objects
		PendingIntent intent = createAlarmIntent();

		// Alarm Settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setExactAlarm(alarmManager, calendar.getTimeInMillis(), intent);
		} else {
			// Before KitKat, plain set fires at the given time, and RTC_WAKEUP also wakes the
			// device.
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), intent);
		}

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		Log.d(logTag, "Set alarm at: " + hour + ":" + min + ", " + day);
	}
}
