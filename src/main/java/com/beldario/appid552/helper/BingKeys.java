/*
 * Supplies the Bing Maps key as a constant string.
 */
package com.beldario.appid552.helper;

/**
 * The Bing Maps key of the geocoder requests.
 */
public class BingKeys {

    public static String getKey() {
        return "YOUR_BING_MAPS_KEY";
    }
}
