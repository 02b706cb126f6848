/*
 * Turns a geocoder JSON reply into AddressItem objects by walking response, GeoObjectCollection
 * and featureMember. Each GeoObject's GeocoderMetaData text becomes the address, and its Point pos
 * string is split into coordinates. Null, empty or unparseable input gives null. A reply that is
 * missing any level down to featureMember gives an empty list.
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

public class YandexResultParser {

	final String LOG_TAG = "YandexResultParser";

	public ArrayList<AddressItem> parseYandexAddress(String json) {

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
			JsonObject jsonObj = element.getAsJsonObject();
			if (jsonObj == null) {
				// error
			} else {

				Log.d(LOG_TAG, "json= " + jsonObj);
				JsonObject responseObj = jsonObj.getAsJsonObject("response");
				if (responseObj == null) {
					// error
				} else {
					JsonObject geoCollectObj = responseObj
							.getAsJsonObject("GeoObjectCollection");
					if (geoCollectObj == null) {
						// error
					} else {
						JsonArray geoObjArrArray = geoCollectObj
								.getAsJsonArray("featureMember");
						if (geoObjArrArray == null) {
							// error
						} else {
							// Reaching featureMember always yields a list, even when the array is
							// empty.
							result = new ArrayList<>();

							for (int i = 0; i < geoObjArrArray.size(); i++) {

								JsonObject geoObjMember = geoObjArrArray.get(i)
										.getAsJsonObject();
								if (geoObjMember == null) {
									// error
								} else {

									JsonObject geoObj = geoObjMember.get(
											"GeoObject").getAsJsonObject();
									if (geoObj == null) {
										// error
									} else {

										AddressItem addressItem = new AddressItem();

										JsonObject metaDatObj = geoObj.get(
												"metaDataProperty")
												.getAsJsonObject();
										if (metaDatObj == null) {
											// error
										} else {

											JsonObject metaGeoDatObj = metaDatObj
													.get("GeocoderMetaData")
													.getAsJsonObject();
											if (metaGeoDatObj == null) {
												// error
											} else {
												String address = metaGeoDatObj
														.get("text")
														.getAsString();
												addressItem.setAddress(address);
											}
										}

										// A GeoObject without a Point is still added below,
										// carrying only its address.
										JsonObject geocodePoint = geoObj
												.getAsJsonObject("Point");
										if (geocodePoint == null) {
											// error
										} else {
											String posStr = geocodePoint
													.get("pos")
													.getAsString();
											if (posStr == null) {
												// null posStr
											} else {
												// "pos" holds longitude and latitude separated by a space
												String x = "";
												String y = "";
												boolean firstPart = true;

												// Characters before the first space go to x and all
												// later non-space characters go to y. For example,
												// "37.62 55.75" gives x = "37.62" and y = "55.75".
												// Any further spaces are dropped, so a third value
												// would run into y.
												for (int j = 0; j < posStr
														.length(); j++) {
													char ch = posStr
															.charAt(j);
													if (ch == ' ') {
														firstPart = false;
													} else if (firstPart) {
														x += ch;
													} else {
														y += ch;
													}
												}
												Log.d(LOG_TAG,
														"longitudeString= "
																+ x);
												Log.d(LOG_TAG,
														"latitudeString= "
																+ y);
												// A part that does not parse leaves that coordinate
												// at 0 instead of failing the item. For example, pos
												// without a space leaves y empty, so latitude stays
												// 0.
												double latitude = 0;
												try{
													latitude = Double
															.parseDouble(y);
												}catch (NumberFormatException e){}
												double longitude = 0;
												try{
													longitude = Double
															.parseDouble(x);
												} catch (NumberFormatException e){}
												addressItem
														.setLatitude(latitude);
												addressItem
														.setLongitude(longitude);
											}
										}

										result.add(addressItem);
									}
								}
							}
						}
					}
				}

			}

		}

		return result;
	}
}
