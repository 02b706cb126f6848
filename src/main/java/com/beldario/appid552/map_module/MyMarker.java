/*
 * Wraps the mapsforge Marker so drawing is skipped when the marker has no bitmap. A draw that
 * throws IllegalArgumentException is dropped instead of propagating to the caller.
 */
package com.beldario.appid552.map_module;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

public class MyMarker extends Marker{
    public MyMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset){
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    /**
     * Kept synchronized on the marker instance, so a draw never overlaps other synchronized calls
     * on the same marker.
     */
    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas paintCanvas, Point topLeftPoint) {
        if(super.getBitmap() != null) {
            try {
                super.draw(boundingBox, zoomLevel, paintCanvas, topLeftPoint);
            }catch (IllegalArgumentException e){
                // the marker is skipped when it cannot be drawn
            }
        }
    }
}
