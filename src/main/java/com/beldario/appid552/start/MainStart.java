/*
 * Launcher entry that routes the user by database state. It reads the stored hash for this app id
 * and is_db_need_update. When the database is installed and current, it opens
 * GetDirectionsActivity with the offline map; otherwise it opens StartActivity. It finishes itself
 * either way, and an empty hash is also treated as first launch, which schedules the next-day
 * alarm.
 */
package com.beldario.appid552.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.notifications.AlarmHelper;

public class MainStart extends Activity {

	final String tag = "MainStart";
	MyPreferencesManager preferences;
	
	/**
	 * Ready only when a hash was saved and the update flag is 0; e.g. a stored hash with flag 1
	 * sends the user to StartActivity. CopyDatabaseService sets both values together after a
	 * successful copy.
	 */
	private boolean isDatabaseReady(String hash) {
		int dbNeedUpdate = preferences.loadIntPreferences("is_db_need_update");		
		return !hash.equals("") && dbNeedUpdate == 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		preferences = new MyPreferencesManager (this);
		
		String key = "sqlite_hash_" + new Settings().getAppId(this);
		String hash = preferences.loadStringPreferences(key);
		
		// если хеша в хранилище ещё нет, значит это первый запуск
		if (hash.equals("")) {
			new AlarmHelper(this).scheduleNextDayAlarm();
		}
		
		if (isDatabaseReady(hash)) {
			Intent mainActivity = new Intent(MainStart.this, GetDirectionsActivity.class);
			mainActivity.putExtra("is_need_start_activity", true);
			mainActivity.putExtra("map_trigger", "offline_map");
			startActivity(mainActivity);				
		}	
		else {
			Intent startActivity = new Intent(MainStart.this, StartActivity.class);
			startActivity.putExtra("is_need_easymap_activity", true);
			startActivity(startActivity);
		}
		
		// Finishing in both branches keeps this routing screen out of the back stack.
		finish (); 
		
	}
}
