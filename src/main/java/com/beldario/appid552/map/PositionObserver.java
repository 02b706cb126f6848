/*
 * Observes map position changes. Each change schedules a marker update and starts a download
 * check.
 */
package com.beldario.appid552.map;

import org.mapsforge.map.model.common.Observer;

class PositionObserver implements Observer {
    final MapOsmFragment fragment;

    PositionObserver(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    public void onChange() {
        fragment.scheduleMarkers();
        fragment.startDownloadCheck();
    }
}
