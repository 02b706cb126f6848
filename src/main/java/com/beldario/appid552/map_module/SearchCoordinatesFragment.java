/*
 * Fragment inside SearchActivity for entering a position as whole and fractional parts in four
 * fields. On a search press it joins each pair with a dot and parses it as a double. On success it
 * stores the point as a user point with a random server id, zeros the saved camera preferences,
 * returns the coordinates and id as the activity's pick result and finishes it. onAttach must run
 * before onCreateView because both the analytics call and the click handler use the stored host.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldario.appid552.R;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.theme.ThemeColor;

import java.util.Random;

public class SearchCoordinatesFragment extends Fragment{
	final String LOG_TAG = "SearchCoordinates";
	
	SearchActivity searchActivity;
	
	View fragmentView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(LOG_TAG,"onAttach");
		
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than SearchActivity.
		searchActivity = (SearchActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG,"onCreateView");
		
		// A view kept from an earlier call is detached from its old parent first, so if inflation
		// fails it can be returned and added to the new container without raising an
		// already-has-a-parent error.
		if (fragmentView != null) {
	        ViewGroup parent = (ViewGroup) fragmentView.getParent();
	        if (parent != null) {
	            parent.removeView(fragmentView);
	        }
	    }
	    try {
	    	fragmentView = inflater.inflate(R.layout.search_coordinates, container, false);
	    } catch (InflateException e) { /* keep the previous view */
	    }
	    
	    searchActivity.sendEvent("search", "coordinates search", "loads");
		
		// If the first inflation fails and there is no earlier view, null is returned and no
		// fields are wired.
		if (fragmentView != null) {
			final EditText latitudeText1 = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_start1);
			final EditText latitudeText2 = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_end1);
			final EditText longitudeText1 = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_start1);
			final EditText longitudeText2 = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_end1);
			
			Button searchBtn = (Button) fragmentView.findViewById(R.id.search_coordinates_search);
			searchBtn.setBackgroundColor(new ThemeColor(searchActivity).getTitleColor());
			searchBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					searchActivity.sendEvent("search", "coordinates search", "search press");
					
					double latitude = 0.0f;
					double longitude = 0.0f;
					
					try {
						// For example "48" and "8566" become "48.8566"; a minus typed in the first
						// field gives "-3" and "70" as -3.70, and two empty fields give "." which
						// fails and shows the toast; only parsing is checked, not the range.
						latitude = Double.valueOf(latitudeText1.getText().toString() + "." + latitudeText2.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(searchActivity, "Invalid latitude", Toast.LENGTH_LONG).show();
						return;
					}
					
					try {
						longitude = Double.valueOf(longitudeText1.getText().toString() + "." + longitudeText2.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(searchActivity, "Invalid longitude", Toast.LENGTH_LONG).show();
						return;
					}
					
					DbManager userTable = new UserTable(searchActivity);
					
					ContentValues cv = new ContentValues();
					Random generator = new Random(); 
					int serverId = generator.nextInt(); 
					
					cv.put("server_id", serverId);
					// The name is built from Double.toString of each value, e.g. "48.8566,
					// 2.3522".
					cv.put("name", latitude + ", " + longitude);
					cv.put("country", "");
					cv.put("city", "");
					cv.put("address", "");
					cv.put("icon_url", "");
					cv.put("latitude", latitude);
					cv.put("longitude", longitude);
					cv.put("more_info_url", "");
					cv.put("favorite", 0);
					cv.put("user_point", 1);
					cv.put("description", "");
					
					userTable.insert(cv);
					userTable.closeDatabase();
					
					MyPreferencesManager mpm = new MyPreferencesManager(searchActivity);
					mpm.saveFloatPreferences("last_latitude", 0.0f);
					mpm.saveFloatPreferences("last_longitude", 0.0f);
					mpm.saveIntPreferences("last_zoom", 0);
					
					Intent intent = new Intent();
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					// No name extra is added here, unlike the address adapters; the id travels as
					// a String.
					intent.putExtra("search_server_id", String.valueOf(serverId));
					searchActivity.setPickResult(intent);
					searchActivity.finish();
				}
			});
		}
		return fragmentView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the soft keyboard opened by the coordinate fields whenever the fragment pauses.
		searchActivity.hideSoftKeyboard();
	}
	
}
