/*
 * Renders POI search results, each a string map, as one of two row kinds: a category row when
 * map_name is present, and a point row otherwise. A point row finds its category label by map_id,
 * from the MapList table if it exists, or else from MainMenu by button_id, both in the database
 * file resolved once in the constructor. It shows the distance in miles or kilometres and a
 * bookmark for favorites. Clicking a point row returns its coordinates, name and server id to the
 * SearchActivity, zeros the saved camera preferences and finishes it. Clicking a category row
 * opens an IntentChooser for that map instead. Each point row bind opens and closes a database.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.theme.ThemeColor;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.helper.IntentChooser;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter {
	TextView title;
	TextView cite;
	TextView typeText;
	
	ImageView favoriteBookmark;
	Context context;
	SparseArray<HashMap<String, String>> array;
	
	DbManager mapList;
	final String LOG_TAG = "SearchPoiAdapter";
	
	StateListDrawable states;
	ShapeDrawable pressedSd;
	ShapeDrawable focusedSd;
	ShapeDrawable normalSd;
	
	DbManager mainMenuDb;
	/**
	 * Resolved once in the constructor and shared by every MapList and MainMenu lookup made in
	 * getView.
	 */
	String mainDbFileName = "";
	
	public SearchPoiAdapter(Context context, SparseArray<HashMap<String, String>> array) {
		this.context = context;
		this.array = array;
		
		Settings setting = new Settings();
		mainDbFileName = setting.getDbFileName(this.context, "SearchPoiAdapter");
	}
	@Override
	public int getCount() {
		return this.array.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View retval = convertView; 

		// Inflating with a null parent drops the root's layout params, so the ListView supplies
		// default sizes.
		if (null == retval)
			retval = inflater.inflate(R.layout.search_poi_item, null);
		
		// The empty state set is added last because StateListDrawable takes the first match, and
		// an empty set matches every state.
		states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] { android.R.attr.state_pressed }, pressedSd);
        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] { android.R.attr.state_focused }, focusedSd);
        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[] {}, normalSd);        
        retval.setBackgroundDrawable(states);
                
		title = (TextView) retval.findViewById(R.id.search_poi_title);
		cite = (TextView) retval.findViewById(R.id.search_poi_cite);
		typeText = (TextView) retval.findViewById(R.id.search_poi_type);
		
		favoriteBookmark = (ImageView) retval.findViewById(R.id.search_poi_favorite);
		
		// SparseArray.get looks up by key, so a position with no entry returns the row without
		// binding any data.
		HashMap<String, String> map = array.get(position);
		if (map == null)
			return retval;
		
		final double latitude;
		final double longitude;
		
		// Whether map_name is present decides the row kind: category rows carry it and point rows
		// do not.
		if (map.get("map_name") == null) {
			
			final Object name = map.get("name");
			
			mapList = new MapList(context, mainDbFileName);
			ThemeColor themeColor = new ThemeColor(context);
			// When the MapList table exists its map_name is used as the label; otherwise the
			// MainMenu title whose button_id equals this map_id is used, and only the first match
			// is read.
			if (mapList.isTableExists()) {
				Log.d(LOG_TAG, "mapId= "+map.get("map_id"));
				String [] rows = {"map_name"};
				SparseArray<HashMap<String, String>> mapSharedDatas = mapList.select(rows, "map_id=?", new String[]{ map.get("map_id") }, null, null, null, null);
				mapList.closeDatabase();
				
				if (mapSharedDatas != null && mapSharedDatas.size() > 0) {
					typeText.setText(mapSharedDatas.get(0).get("map_name"));
					typeText.setTextColor(themeColor.getTitleColor());
					typeText.setVisibility(View.VISIBLE);
				} else
					typeText.setVisibility(View.GONE);
			} else {
				mainMenuDb = new MainMenu(context, mainDbFileName);
				String [] rows = {"title"};
				SparseArray<HashMap<String, String>> mapSharedDatas = mainMenuDb.select(rows, "button_id=?", new String[]{ map.get("map_id") }, null, null, null, null);
				mainMenuDb.closeDatabase();
				
				if (mapSharedDatas != null && mapSharedDatas.size() > 0) {
					typeText.setText(mapSharedDatas.get(0).get("title"));
					typeText.setTextColor(themeColor.getTitleColor());
					typeText.setVisibility(View.VISIBLE);
				} else
					typeText.setVisibility(View.GONE);
			}
			
			if (name != null) {
				title.setText(name.toString());
				// Size and typeface are set in both branches, so a view recycled from a category
				// row gets the point style back.
				title.setTextSize(16.0f);
				title.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			Object distance = map.get("distance");
			// The distance string is taken as kilometres and only divided for US or GB, e.g. "3.2"
			// shows as 1.99 miles there and 3.20 kilometres elsewhere; Float.parseFloat throws on
			// non-numeric text.
			if (distance != null && !distance.toString().equals("")) {
				float d = Float.parseFloat(distance.toString());

				cite.setVisibility(View.VISIBLE);
				
				if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
					d = (float) (d / 1.609344); // kilometers to Mills
					cite.setText(String.format("%.2f", d) + " " + context.getString(R.string.default_mills));
				} else {
					cite.setText(String.format("%.2f", d) + " " + context.getString(R.string.default_kilometers));					
				}
			} else
				cite.setText("");
			
			String isFavorite = map.get("favorite");
			// Only a favorite value of 1 shows the bookmark; other numbers hide it, and
			// non-numeric text throws NumberFormatException.
			if (isFavorite != null && !isFavorite.equals(""))
	            if (Integer.valueOf(isFavorite) == 1)
	            	favoriteBookmark.setVisibility(View.VISIBLE);
	            else
	            	favoriteBookmark.setVisibility(View.GONE);
			else
				favoriteBookmark.setVisibility(View.GONE);
			
			// Coordinates are parsed only for point rows, so category maps need no latitude or
			// longitude columns.
			latitude = Double.valueOf(map.get("latitude"));
			longitude = Double.valueOf(map.get("longitude"));
			
			final HashMap<String, String> finalMap = map;

			retval.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (context instanceof MapActivity) {
						((SearchActivity) context).sendEvent("search", "poi search by name", "finish search object");
					}
					
					Intent intent = new Intent();
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					intent.putExtra("name", (String) name);
					// The row's stored server id is passed back as is, and may be null if the map
					// lacks that column.
					intent.putExtra("search_server_id", finalMap.get("server_id"));
					((SearchActivity) context).setPickResult(intent);
					
					MyPreferencesManager mpm = new MyPreferencesManager(context);
					mpm.saveFloatPreferences("last_latitude", 0.0f);
					mpm.saveFloatPreferences("last_longitude", 0.0f);
					mpm.saveIntPreferences("last_zoom", 0);
					
					((SearchActivity) context).finish();
				}
			});
		} else {
			final HashMap<String, String> finalMap = map;
			final String mapName = map.get("map_name");
			
			title.setText(mapName);
			title.setTextSize(20.0f);
			title.setTypeface(Typeface.DEFAULT);
			
			cite.setVisibility(View.GONE);
			typeText.setVisibility(View.GONE);
			favoriteBookmark.setVisibility(View.GONE);
			
			retval.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (context instanceof MapActivity) {
						((SearchActivity) context).sendEvent("search", "poi search by name", "finish search category");
					}
					
					// Uses the row's map_id and name; no pick result is set and the activity is
					// not finished on this path.
					new IntentChooser(context, "map", finalMap.get("map_id"), mapName);
				}
			});
		}
		
		return retval;
	}
}
