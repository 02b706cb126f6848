/*
 * Tile renderer layer that saves a long-pressed map position as a point, but only when the
 * fragment's activity is an EasyMapActivity.
 */
package com.beldario.appid552.map;

import android.util.Log;

import com.beldario.appid552.activities.EasyMapActivity;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;

class LongPressTileRendererLayer extends TileRendererLayer {
    final MapOsmFragment fragment;

    /**
     * Takes the same arguments as TileRendererLayer, plus the fragment that handles saving points.
     */
    LongPressTileRendererLayer(MapOsmFragment fragment, TileCache tileCache, MapDataStore mapDatabase, MapViewPosition mapViewPosition,
                               boolean isTransparent, boolean renderLabels, boolean cacheLabels, GraphicFactory graphicFactory) {
        super(tileCache, mapDatabase, mapViewPosition, isTransparent, renderLabels, cacheLabels, graphicFactory);
        this.fragment = fragment;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (fragment.activity instanceof EasyMapActivity) {
            Log.d("MapOsmForgeFragment", "onLongPress");
            fragment.savePoint(tapLatLong);
        }
        // Returning false leaves the long press unconsumed, so layers below this one still receive
        // it.
        return false;
    }
}
