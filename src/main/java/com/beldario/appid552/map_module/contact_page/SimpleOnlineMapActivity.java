/*
 * Shows one place on a Google map. onCreate loads the layout, asks the map fragment for its map
 * asynchronously and reads the latitude, longitude and name from the launching intent. onMapReady
 * later turns off the map's extra controls, drops a marker titled with the name at that point and
 * moves the camera there at zoom 12. Coordinate extras that are missing default to 0.0.
 */
package com.beldario.appid552.map_module.contact_page;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;

public class SimpleOnlineMapActivity extends SubActivity implements OnMapReadyCallback {

    double latitude = 0.0;
    double longitude = 0.0;
    String title = "";


    /**
     * Titles the action bar with the online map string; the local title shadows the field, which
     * keeps the place name for the marker.
     */
    @Override
    public void setActionBarTitle() {
        String title = getString(R.string.map_online_map);

        // Set Action Bar Title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setTag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_online_map);

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.simple_online_map_google);
        // The map is handed to onMapReady through this activity as the callback, so no marker or
        // camera setup can happen before then.
        fragment.getMapAsync(this);

        latitude = getIntent().getDoubleExtra("latitude", 0.0);
        longitude = getIntent().getDoubleExtra("longitude", 0.0);
        title = getIntent().getStringExtra("name");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            MapsInitializer.initialize(this);

            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);


            // The marker and the camera both use this one point, so the pin starts centred on
            // screen.
            LatLng sydney = new LatLng(latitude, longitude);
            googleMap.addMarker(new MarkerOptions().position(sydney).title(title));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 12));
        }
    }
}
