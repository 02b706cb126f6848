package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps), whose renderer needs Google Play
 * services: it keeps the markers and the camera it is given and shows them plainly, a line per
 * marker (title and position) and a line for the camera, in the view of its SupportMapFragment.
 */
public final class GoogleMap {
    final TextView view;
    final UiSettings uiSettings = new UiSettings();
    final ArrayList<MarkerOptions> markers = new ArrayList<>();
    CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Returns nothing, where the real addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers)
            text.append(marker.getTitle()).append(" (").append(marker.getPosition()).append(")\n");
        if (camera != null)
            text.append("camera: ").append(camera.target).append(", zoom ").append(camera.zoom);
        view.setText(text);
    }
}
