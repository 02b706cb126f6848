/*
 * Turns marker records, each a string map with keys such as latitude, longitude, name and
 * recommended, into coordinates, filtered subsets and sorted arrays for the map screens. The
 * bounds filter and the sorter both read coordinates through the two getters, which fall back to 0
 * for absent or unparsable values. sortData reads the sort type from preferences when a
 * preferences manager was passed in, and writes it to the static MarkersSorted.sortType. That
 * setting then applies to every MarkersSorted comparison until the next call.
 * getPointTypeByServerId opens and closes its own database tables on each call.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.mapsforge.core.model.BoundingBox;

public class MapHelper {
	MyPreferencesManager myPreferencesManager;
	
	final int LIMIT_MAPSFORGE = 50;
	final int LIMIT_GOOGLE = 100;
	public MapHelper() {}
	
	public MapHelper(MyPreferencesManager myPreferencesManager) {
		this.myPreferencesManager = myPreferencesManager;
	}

	/**
	 * Returns 0 when the map is null, has no latitude key, or its text does not parse: "12.5"
	 * gives 12.5 and "abc" gives 0.
	 */
	public double getLatitudeFromHashMap(HashMap<String, String> item){
		double latitude = 0;
		if (item != null){
			String latStr = item.get("latitude");
			if (latStr != null){
				try {
					latitude = Double.parseDouble(latStr);
				} catch (NumberFormatException e){
					
				}
				
			}
		}
		
		return latitude;
	}
	
	/**
	 * Same fallbacks as the latitude getter, applied to the longitude key.
	 */
	public double getLongitudeFromHashMap(HashMap<String, String> item){
		double longitude = 0;
		if (item != null){
			String lonStr = item.get("longitude");
			if (lonStr != null){
				try {
					longitude = Double.parseDouble(lonStr);
				} catch (NumberFormatException e){
					
				}
			}
		}
		
		return longitude;
	}
	
	/**
	 * Either bounds may be null, and only the non-null ones are tested. Matches are stored under
	 * consecutive keys, so the result is dense from key 0.
	 */
	public SparseArray<HashMap<String,String>> getMarkersInBounds(SparseArray<HashMap<String,String>> originalData, BoundingBox bBox, LatLngBounds latLngBounds){
		Log.d("MapHelper", "getMarkersInBounds");
		Log.d("MapHelper", "data.size() = " + originalData.size());
		SparseArray<HashMap<String,String>> newData = new SparseArray<>();
		
		//A degenerate bounding box yields no markers
		if (bBox == null || (bBox.minLatitude != bBox.maxLatitude && bBox.minLongitude != bBox.maxLongitude)){
			for (int i = 0; i < originalData.size(); i++){
				// get(i) looks up by key, not by position, so the input is expected to use keys 0
				// to size-1. A missing key gives null, which the getters turn into coordinates
				// 0,0.
				HashMap<String,String> item = originalData.get(i);
				double latitude = getLatitudeFromHashMap(item);
				double longitude = getLongitudeFromHashMap(item);
				if (bBox != null && bBox.contains(latitude, longitude)){
					// The check still passes at size 50, so this branch stops only once the result
					// reaches 51 entries; the Google branch below likewise reaches 101.
					if (newData.size() <= LIMIT_MAPSFORGE){
						newData.append(newData.size(), item);
					}
				}
				
				if (latLngBounds != null && latLngBounds.contains(new LatLng(latitude, longitude))){
					if (newData.size() <= LIMIT_GOOGLE){
						newData.append(newData.size(), item);
					}
				}
			}
			Log.d("MapHelper", "newData.size() = " + newData.size());
		}
		return newData;
	}
	
	/**
	 * Follows server_id to the marker's map_id in the markers table, then map_id to map_name in
	 * the map list. Returns "" when the id is empty or a lookup finds no row.
	 */
	public String getPointTypeByServerId(Context context, String serverId){
		String result = "";
		Settings settings = new Settings();
		String dbFileName = settings.getDbFileName(context,"MapHelper");
		MarkersTable rTable = new MarkersTable(context, dbFileName);
		if (serverId != null && !serverId.equals("")){
			SparseArray<HashMap<String, String>> markerArray = rTable.select(
					new String[]{"map_id"}, "server_id=?", new String[]{serverId});
			if (markerArray.size() > 0){
				String mapId = markerArray.get(0).get("map_id");
				if (!mapId.equals("")){
					MapList mapList = new MapList(context, dbFileName);
					if (mapList.isTableExists()){
						SparseArray<HashMap<String, String>> mapArray = mapList.select(
								new String[]{"map_name"},
								"map_id=?",
								new String[]{mapId}, null, null, null, null);
						if (mapArray.size() > 0){
							result = mapArray.get(0).get("map_name");
						}
					}
					// Closed whether or not the table existed, since the MapList was opened just
					// above.
					mapList.closeDatabase();
				}
			}
		}
		rTable.closeDatabase();
		return result;
	}
	
	/**
	 * Returns null for null data; otherwise one MarkersSorted per item, in key order, then sorted.
	 */
	public MarkersSorted[] sortData(Location location, SparseArray<HashMap<String, String>> data){
		int sortType = 0;
		if (myPreferencesManager != null){
			sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
			Log.d("MapHelper", "sortType = " + sortType);
		}
		MarkersSorted[] markersUnSortedArray = null;
		if (data == null){
			
		} else {
			if (data.size() < 300){
				
			}
			markersUnSortedArray = new MarkersSorted[data.size()];
			
			// Static, so this write changes the ordering used by every later compareTo until the
			// next call.
			MarkersSorted.sortType = sortType;
			for (int i  = 0; i < data.size(); i++) {
				HashMap<String,String> item = data.get(i);

				//Take distance from HashMap to Location
				Location itemLocation = new Location("itemLocation");
				itemLocation.setLatitude(getLatitudeFromHashMap(item));
				itemLocation.setLongitude(getLongitudeFromHashMap(item));
	    		float itemDistance = 0;
	    		// Without a current location every distance stays 0, so distance ties for all
	    		// items; with one, 2500 m becomes 2.5 km.
	    		if (location != null){
	    			itemDistance = location.distanceTo(itemLocation);
	    			//Meters to kilometers
	    			itemDistance = itemDistance / 1000;
	    		}

	    		String recommendedStr = item.get("recommended");
	    		boolean recommended = false;
	    		if (recommendedStr != null){
	    			// Only the exact text "1" marks an item as recommended; any other value or a
	    			// missing key does not.
	    			recommended = recommendedStr.equals("1");
	    		}
	    		
	    		MarkersSorted markerSorted = new MarkersSorted(item, itemDistance, recommended);
	    		markersUnSortedArray[i] = markerSorted;
			}
			
            //create sorter	
			Arrays.sort(markersUnSortedArray, Collections.reverseOrder());
			
	    	Log.d("MapHelper", "markersUnSortedArray = " + markersUnSortedArray.length);
		}
		
		
		return markersUnSortedArray;
	}
}
