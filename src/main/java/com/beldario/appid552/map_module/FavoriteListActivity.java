/*
 * Lists the user's favorite points. On creation it reads rows flagged favorite=1 from the user
 * table, sorts them with MapHelper, and hands them to MarkersAdapter. When nothing comes back, it
 * shows the empty-list tip instead.
 */
package com.beldario.appid552.map_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.UserTable;

import java.util.HashMap;

public class FavoriteListActivity extends SubActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_listview);
		TextView noUserMarkersTip = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);
		ListView listView = (ListView) findViewById(R.id.map_listView);
		// Removes the list's padding so rows span the full width.
		listView.setPadding(0, 0, 0, 0);
		

		DbManager dbManager = new UserTable(this);
		String[] columns = { "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name","author" };
		
		// No app_id filter is applied, so favorites saved under any app id appear.
		SparseArray<HashMap<String, String>> userMarkers = dbManager.select(columns, "favorite=?", new String[] { "1" }, null, null, "id", null);

		// A null result and an empty result both fall through to the tip.
		if (userMarkers != null && userMarkers.size() > 0) {
			noUserMarkersTip.setVisibility(View.GONE);
			MapHelper mapHelper = new MapHelper(myPreferencesManager);
			MarkersSorted[] userMarkersSorted = mapHelper.sortData(null, userMarkers);
			MarkersAdapter markersAdapter = new MarkersAdapter(this, userMarkersSorted,null,null);
			listView.setAdapter(markersAdapter);
		} else {
			noUserMarkersTip.setVisibility(View.VISIBLE);
		}
		// Closed on both branches, after the rows have been handed to the adapter.
		dbManager.closeDatabase();
	}

	@Override
	public void setTag() {
		TAG = "FavoriteListActivity";
	}

	@Override
	public void setActionBarTitle() {
	}
}
