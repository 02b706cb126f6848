/*
 * Clears the fragment's marker layers, then adds markers again. An IllegalStateException from
 * adding markers is caught, and if an activity is attached it is reported as an "errors" event
 * that carries the app id.
 */
package com.beldario.appid552.map;

import com.beldario.appid552.helper.Settings;

class AddMarkersRunnable implements Runnable {
    final MapOsmFragment fragment;

    AddMarkersRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.removeMarkerLayers();
        try {
            fragment.addMarkers();
        } catch (IllegalStateException e) {
            if (fragment.activity != null) {
                String id = new Settings().getAppId(fragment.activity);
                fragment.activity.sendEvent("errors", "add markers", "id: " + id);
            }
        }
    }
}
