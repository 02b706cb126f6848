/*
 * Lets callers open or close a point's info window without depending on the activity class behind
 * it.
 */
package com.beldario.appid552.activities;

import java.util.HashMap;

/**
 * The map screen's info window for a point (the point's row: name, latitude, longitude, server_id,
 * icon_url ...).
 */
public interface InfoWindowController {

    void showInfoWindow(HashMap<String, String> point);

    void hideInfoWindow();
}
