/*
 * Shows the map settings screen, holding a single row for the map type, whose display and change
 * are handled by MapSettingsAdapter.
 */
package com.beldario.appid552.map_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;

public class MapSettingsActivity extends SubActivity {
	
	final String LOG_TAG = "MapSettingsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.map_settings_activity);
		// One entry, so the adapter only ever draws position 0.
		String[] settingsList = new String[1];
		settingsList[0] = getString(R.string.map_settings_type);
		ListView settingsLv = (ListView)findViewById(R.id.map_settings_lv);
		MapSettingsAdapter mapSettingsAdapter = new MapSettingsAdapter(this, settingsList);
		settingsLv.setAdapter(mapSettingsAdapter);
	}

	@Override
	public void setActionBarTitle() {		
	}

	@Override
	public void setTag() {
		// Name the base activity uses as this screen's tag.
		TAG = "MapSettingsActivity";
	}

}
