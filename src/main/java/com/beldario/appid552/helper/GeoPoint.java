/*
 * Carries a latitude, a longitude and an altitude as three doubles; nothing here checks their
 * range, so callers must pass valid coordinates and zoom.
 */
package com.beldario.appid552.helper;

/**
 * A map position; the map reads the altitude as the zoom level.
 */
public class GeoPoint {
    double latitude;
    double longitude;
    double altitude;

    public GeoPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
