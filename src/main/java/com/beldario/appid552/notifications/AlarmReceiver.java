/*
 * Handles the reminder alarm and device boot in the same way. It reschedules the next day's alarm,
 * sends a reminders analytics event labelled with the app id, and on one weekday starts
 * NewMapOrDbService. Rescheduling on every receipt keeps the alarm repeating daily. On boot it
 * restores the alarm, which the system clears on reboot.
 */
package com.beldario.appid552.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid552.MyApplication;
import com.beldario.appid552.AnalyticsTarget;
import com.beldario.appid552.helper.Settings;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    final String logTag = "AlarmReceiver";

    final int reminderRequestCode = 45323;
    final int serviceRequestCode = 3444;

    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent argIntent) {

        String action = argIntent.getAction();

        if (AlarmHelper.ALARM_ACTION.equals(action) || action.equals("android.intent.action.BOOT_COMPLETED")) {

            alarmHelper = new AlarmHelper(context);
            alarmHelper.scheduleNextDayAlarm();

            MyApplication appWithTracker = (MyApplication) context
                    .getApplicationContext();
            Tracker reminderTracker = appWithTracker
                    .getTracker(AnalyticsTarget.ANALYTICS_FOR_REMINDERS);
            String appId = new Settings().getAppId(context);
            reminderTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("reminders").setAction("alarm receive")
                    .setLabel(appId).build());

            Log.d(logTag, "Start service");
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String curlan = Locale.getDefault().getLanguage();
            int day;

            // The check day depends on the device language: Tuesday for ru, Wednesday for any
            // other language.
            if (curlan.equals("ru")) {
                day = Calendar.TUESDAY;
            } else {
                day = Calendar.WEDNESDAY;
            }

            // With an English locale, an alarm firing on Wednesday starts the service, while one
            // on Tuesday only reschedules and reports.
            if (dayOfWeek == day) {
                Intent serviseIntent = new Intent(context, NewMapOrDbService.class);
                context.startService(serviseIntent);
            }
        }
    }

}
