/*
 * Draws the device position on a mapsforge map. enableMyLocation registers this layer for updates
 * from every enabled provider and at once seeds it with the newest last known fix from a
 * MyLocationManager. Each fix then goes through onLocationChanged, which moves the marker, may
 * recentre the map and asks for a redraw. The location state and the marker are guarded by the
 * object's lock, which draw also takes. disableMyLocation only stops the updates, so the marker
 * stays drawn at the last position.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Map layer that draws the device position with the given bitmap, following the location
 * providers while enabled. With snapping on, the map centre follows the position.
 */
public class MyLocationOverlay extends Layer implements LocationListener {
    final LocationManager locationManager;
    /**
     * Used only for its getLocation scan; its own periodic updates are never started here.
     */
    final MyLocationManager lastKnown;
    final MapViewPosition mapViewPosition;
    final Marker marker;
    Location lastLocation;
    boolean snapToLocationEnabled;
    /**
     * One-shot flag: enableMyLocation sets it, and the first fix clears it as it recentres the
     * map.
     */
    boolean centerAtNextFix;

    public MyLocationOverlay(Context context, MapViewPosition mapViewPosition, Bitmap bitmap) {
        this.mapViewPosition = mapViewPosition;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastKnown = new MyLocationManager(context, "MyLocationOverlay");
        // No position until the first fix, and no pixel offsets.
        marker = new Marker(null, bitmap, 0, 0);
    }

    public void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    /**
     * Starts with the newest last known fix of the enabled providers.
     */
    public synchronized void enableMyLocation(boolean centerAtFirstFix) {
        centerAtNextFix = centerAtFirstFix;
        try {
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
        } catch (SecurityException e) {
            Log.d("MyLocationOverlay", "no location permission: " + e.getMessage());
        }
        // Seeding after registering shows the marker at once from a stored fix, instead of waiting
        // for the first update.
        Location newest = lastKnown.getLocation();
        if (newest != null)
            onLocationChanged(newest);
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            lastLocation = location;
            LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
            marker.setLatLong(latLong);
            // Example: enableMyLocation(true) with snapping off centres the map on the first fix
            // only; with snapping on, every fix centres it.
            if (centerAtNextFix || snapToLocationEnabled) {
                centerAtNextFix = false;
                mapViewPosition.setCenter(latLong);
            }
        }
        // Called outside the lock, so the overlay's lock is not held while the redraw is
        // requested.
        requestRedraw();
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        // Forwarded so that the marker uses the same display model as the layer.
        marker.setDisplayModel(displayModel);
    }

    @Override
    public void onDestroy() {
        marker.onDestroy();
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
