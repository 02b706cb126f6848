/*
 * Implements InfoWindowController by handing both calls straight to the infoWindowHelper field,
 * which MapActivity.onCreate builds over the map layout.
 */
package com.beldario.appid552.activities;

import java.util.HashMap;

/**
 * The map screen with the info window of a tapped point, shown by MapActivity's InfoWindowHelper.
 */
public class InfoWindowActivity extends EasyMapActivity implements InfoWindowController {

    @Override
    public void showInfoWindow(HashMap<String, String> point) {
        infoWindowHelper.showInfoWindow(point);
    }

    @Override
    public void hideInfoWindow() {
        infoWindowHelper.hideInfoWindow();
    }
}
