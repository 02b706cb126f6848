package com.beldario.appid552.map_module.contact_page;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;

import java.io.File;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Shows one location, taken from the intent extras, on an offline mapsforge map read from a .map
 * file on external storage.
 */
public class SimpleOfflineMapActivity extends SubActivity {

    double latitude = 0.0;
    double longitude = 0.0;
    String title = "";
    MapView mapView;

    /**
     * The path is built from the "offline_map_name" preference with ".zip" removed. For example,
     * "city.zip" gives <external storage>/mobotex/city-gh/city.map.
     */
    private File getMapFile() {
        String filename = myPreferencesManager.loadStringPreferences("offline_map_name");
        filename = filename.replace(".zip", "");

        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + filename + "-gh/", filename + ".map");
    }

    @Override
    public void setActionBarTitle() {
        String title = getString(R.string.map_offline_map);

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
        setContentView(R.layout.simple_offline_map);

        FrameLayout mapFrame = (FrameLayout) findViewById(R.id.simple_offline_map_container);

        // The graphic factory must exist before the MapView is built and before convertToBitmap is
        // called below.
        AndroidGraphicFactory.createInstance(this.getApplication());

        mapView = new MapView(this);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(false);
        // Zoom stays between 7 and 20, so the starting zoom of 12 falls inside this range.
        mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
        // add the MapView to the activity
        mapFrame.addView(mapView);

        // The cache is sized from the display tile size and the frame buffer overdraw factor, with
        // a screen ratio of 1.
        TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());


        // A map file that is missing (deleted in the settings) or cannot be read is reported, and
        // the pin is shown without the map.
        try {
            MapFile mapDataStore = new MapFile(getMapFile());
            TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
                    mapView.getModel().mapViewPosition, false, true, true, AndroidGraphicFactory.INSTANCE);
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);

            // add the created layer
            mapView.getLayerManager().getLayers().add(tileRendererLayer);
        } catch (MapFileException ex) {
            FlurryAgent.onError("offline map", "MapFileException", ex);
        }


        // Missing extras fall back to 0,0, so the map then centres on that point.
        latitude = getIntent().getDoubleExtra("latitude", 0.0);
        longitude = getIntent().getDoubleExtra("longitude", 0.0);
        title = getIntent().getStringExtra("name");

        // tell the map view which location to display on the screen
        mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 12);

        // Marker for the actual location
        Drawable drawable = getResources().getDrawable(R.drawable.normal_pin);

        // The marker is only added when the pin drawable loads; the map still shows without it.
        if (drawable != null) {
            LatLong tappedGeoPoint = new LatLong(latitude, longitude);

            // The marker is offset up by half the bitmap height so the pin's bottom tip sits on
            // the coordinate. For example, a 48 px pin is moved up 24 px.
            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

            // create the marker with center at bottom
            Marker marker = new Marker(tappedGeoPoint, bitmap, 0, -bitmap.getHeight() / 2);

            // Adding at the end puts the marker above the tile layer, so it is drawn on top.
            Layers layers = mapView.getLayerManager().getLayers();
            // add the marker to the map view layer
            layers.add(layers.size(), marker);
        }
    }

    /**
     * Closes the map file and frees the tile cache and the map view with its layers.
     */
    @Override
    protected void onDestroy() {
        mapView.destroyAll();
        super.onDestroy();
    }
}
