/*
 * Runs the map fragment's downloadMap on its own thread, off the caller's thread. Only rectBounds
 * is stored; the four corner values are accepted but not kept.
 */
package com.beldario.appid552.activities;

/**
 * Downloads the offline map for the area the map fragment was given (rectBounds); the map is one
 * file for the whole city, so the corner coordinates only name the area.
 */
class OfflineDownloadThread extends Thread {
    final EasyMapActivity activity;
    final String rectBounds;

    OfflineDownloadThread(EasyMapActivity activity, double northEastLatitude, double northEastLongitude,
                          double southWestLatitude, double southWestLongitude, String rectBounds) {
        this.activity = activity;
        this.rectBounds = rectBounds;
    }

    @Override
    public void run() {
        activity.mapFragment.downloadMap(rectBounds);
    }
}
