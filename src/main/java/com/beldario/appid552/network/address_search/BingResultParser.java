/*
 * Turns a geocoding JSON reply into AddressItem objects, one per entry of the first resource set's
 * resources array. Each entry's name becomes the address, and its point coordinates become
 * latitude and longitude. Null input, an empty string or unparseable JSON gives null, while a
 * reply without resources gives an empty list.
 */
package com.beldario.appid552.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid552.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {

	final String LOG_TAG = "BingRequestListener";

	public ArrayList<AddressItem> parseBingAddress(String json) {

		ArrayList<AddressItem> result = null;

		if (json == null || json.equals("")) {
			return null;
		} else {

			result = new ArrayList<>();

			JsonParser parser = new JsonParser();
			JsonElement element;
			try {
				element = parser.parse(json);
			} catch (JsonSyntaxException e) {
				return null;
			}
			// Gson's getAsJsonObject throws IllegalStateException rather than returning null when
			// the parsed top level is not an object, such as a bare array.
			JsonObject jsonObj = element.getAsJsonObject();
			if (jsonObj == null) {
				// error
			} else {

				Log.d(LOG_TAG, "json= " + jsonObj);
				JsonArray resourceSetsAr = jsonObj
						.getAsJsonArray("resourceSets");
				// Only the first resource set is read; any later sets are ignored.
				if (resourceSetsAr != null && resourceSetsAr.size() > 0) {
					JsonObject resourceSet = resourceSetsAr.get(0)
							.getAsJsonObject();
					if (resourceSet != null) {
						JsonArray resourcesAr = resourceSet
								.getAsJsonArray("resources");
						if (resourcesAr == null || resourcesAr.size() < 1) {
							// error
							return result;
						} else {

							result = new ArrayList<>();

							for (int i = 0; i < resourcesAr.size(); i++) {

								AddressItem addressItem = new AddressItem();

								JsonObject currentObj = resourcesAr.get(i)
										.getAsJsonObject();

								// An entry whose point is missing, or has fewer than two
								// coordinates, is still added with only its address set.
								String address = currentObj.get("name")
										.getAsString();
								addressItem.setAddress(address);

								JsonObject geocodePoint = currentObj
										.getAsJsonObject("point");
								if (geocodePoint != null) {

									JsonArray coordinatesAr = geocodePoint
											.getAsJsonArray("coordinates");
									if (coordinatesAr != null
											&& coordinatesAr.size() > 1) {
										// The first coordinate is read as latitude and the second
										// as longitude, so [55.75, 37.62] sets latitude 55.75 and
										// longitude 37.62.
										double latitude = coordinatesAr.get(0)
												.getAsDouble();
										double longitude = coordinatesAr
												.get(1).getAsDouble();

										addressItem.setLatitude(latitude);
										addressItem.setLongitude(longitude);
									}
								}

								result.add(addressItem);
							}

						}
					}
				}
			}
		}

		return result;
	}

}
