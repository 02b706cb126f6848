/*
 * Entry screen that picks the next screen and then closes itself. When a database hash is stored
 * and the update flag is 0, it starts the check service without notifications and opens
 * GetDirectionsActivity; otherwise it opens StartActivity. A missing hash also schedules a
 * next-day alarm.
 */
package com.beldario.appid552.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.notifications.AlarmHelper;
import com.beldario.appid552.notifications.NewMapOrDbService;
import com.beldario.appid552.start.StartActivity;

public class SplashActivity extends AppCompatActivity {

	MyPreferencesManager preferences;

	/**
	 * True only when a hash is stored and the update flag is 0, so any other flag value sends the
	 * user through StartActivity.
	 */
	private boolean hasCurrentDatabase(String hash) {
		int isUpdate = preferences
				.loadIntPreferences("is_db_need_update");

		return !hash.equals("") && isUpdate == 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = new MyPreferencesManager(this);

		String hashKey = "sqlite_hash_" + new Settings().getAppId(this);
		String hash = preferences.loadStringPreferences(hashKey);

		if (hash.equals("")) {
			AlarmHelper al = new AlarmHelper(this);
			al.scheduleNextDayAlarm();
		}
		
		if (hasCurrentDatabase(hash)) {
			Intent i = new Intent(this, NewMapOrDbService.class);
			i.putExtra("show_notifications", false);
			startService(i);

			Intent o = new Intent(this, GetDirectionsActivity.class);
			o.putExtra("is_need_start_activity", true);
			o.putExtra("map_trigger", "offline_map");
			startActivity(o);
		} else {
			Intent i = new Intent(this, StartActivity.class);
			i.putExtra("is_need_easymap_activity", true);
			startActivity(i);
		}

		// Removes the splash from the back stack, so Back from the next screen does not return
		// here.
		finish();
	}
	
}
