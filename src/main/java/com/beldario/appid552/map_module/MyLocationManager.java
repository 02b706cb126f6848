/*
 * Keeps the device position for callers that poll it. getLocation scans the enabled providers'
 * last known fixes and keeps the newest in the location field. onLocationChanged writes to that
 * same field, fed by the updates that startPeriodicUpdates requests. startPeriodicUpdates and
 * stopPeriodicUpdates are a pair: the location service holds this object as a listener until
 * removeUpdates runs.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The device position from Android's LocationManager: the newest last known fix of any provider,
 * kept fresh by periodic updates while a screen is in the foreground.
 */
public class MyLocationManager implements LocationListener {
    LocationManager locationManager;
    String tag;
    /**
     * Newest fix seen so far. It is kept across calls, so getLocation still returns it when no
     * provider has a fix any more.
     */
    Location location;

    public MyLocationManager(Context context, String tag) {
        this.tag = tag;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns null when no provider has a fix or the location permission is missing.
     */
    public Location getLocation() {
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // A fix replaces the kept one only when its time is later, so of two fixes with
                // equal times the one met first stays.
                if (last != null && (location == null || last.getTime() > location.getTime()))
                    location = last;
            }
        } catch (SecurityException e) {
            Log.d("MyLocationManager", tag + ": " + e.getMessage());
        }
        return location;
    }

    public void startPeriodicUpdates() {
        try {
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, 10000, 10, this);
        } catch (SecurityException e) {
            Log.d("MyLocationManager", tag + ": " + e.getMessage());
        }
    }

    public void stopPeriodicUpdates() {
        locationManager.removeUpdates(this);
    }

    public void disconnectClient() {
        stopPeriodicUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Taken as is, without the time check that getLocation applies.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
