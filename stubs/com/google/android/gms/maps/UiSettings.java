package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (play-services-maps): keeps the switches the app sets; the
 * plain map draws no controls.
 */
public final class UiSettings {
    boolean zoomControlsEnabled = true;
    boolean indoorLevelPickerEnabled = true;
    boolean mapToolbarEnabled = true;
    boolean myLocationButtonEnabled = true;

    /**
     * Has no matching is…Enabled getters, unlike the real class.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
