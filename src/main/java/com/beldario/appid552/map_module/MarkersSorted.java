package com.beldario.appid552.map_module;

import java.util.HashMap;

/**
 * Wraps a marker with its distance in kilometres for sorting with Arrays.sort in reverse order.
 */
public class MarkersSorted implements Comparable<Object>{
	final String LOG_TAG = MarkersSorted.class.getSimpleName();
	public HashMap<String, String> item;
	public float distance = 0;
	private boolean isRecommended = false;
	/**
	 * Shared by all instances; sortType 1 sorts by name, any other value by distance.
	 */
	public static int sortType = 0;
	
	public MarkersSorted(HashMap<String, String> item, float d, boolean rec){
		this.item = item;
		distance = d;
		isRecommended = rec;
	}


	@Override
	public int compareTo(Object o) {
		MarkersSorted markersSorted = (MarkersSorted)o;
		
		// A recommended marker counts as greater than one not recommended, so reverse order puts it
		// first; two of a kind compare as below.
		if (isRecommended != markersSorted.isRecommended){ 
			return isRecommended ? 1 : -1;
		}
		
		if (sortType == 1) { //sort by name
			if (markersSorted.item.get("name") != null && item.get("name") != null){
				// When either name is missing this falls through to the distance comparison.
				return markersSorted.item.get("name").compareToIgnoreCase(item.get("name"));
			}
		}
		
		return Float.compare(markersSorted.distance, distance);
	}
}
