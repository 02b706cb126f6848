/*
 * Map marker that carries a data map and reacts to taps. A tap inside its area makes it the
 * fragment's end marker. A tap elsewhere refreshes the activity, redraws the current end marker
 * with the icon for that marker's data, and requests a redraw of the first marker layer.
 */
package com.beldario.appid552.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.beldario.appid552.map_module.MyMarker;

import java.util.HashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;

class TappableMarker extends MyMarker {
    final MapOsmFragment fragment;
    final Context context;
    /**
     * Handed to the fragment's setEndMarker when this marker is tapped.
     */
    final HashMap data;

    TappableMarker(MapOsmFragment fragment, LatLong latlong, Bitmap bitmap, int horizontalOffset, int verticalOffset, final Context context, final HashMap data) {
        super(latlong, bitmap, horizontalOffset, verticalOffset);
        this.fragment = fragment;
        this.context = context;
        this.data = data;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        boolean tapped = false;
        if (contains(layerXY, tapXY)) {
            fragment.setEndMarker(context, this, data);
            tapped = true;
        } else {
            fragment.refreshActivity();
            if (fragment.endMarker != null && fragment.endMarkerData != null) {
                Drawable d = fragment.markerIconHelper.getDrawableIcon(fragment.endMarkerData);

                // The icon is only swapped on API 11 and later. On older versions the end marker
                // keeps its bitmap, but the layer is still redrawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The old bitmap's reference count is dropped before the new bitmap takes its
                    // place, so the old one can be freed once nothing else holds it.
                    if (fragment.selectedPinBitmap != null)
                        fragment.selectedPinBitmap.decrementRefCount();
                    fragment.selectedPinBitmap = AndroidGraphicFactory.convertToBitmap(d);
                    fragment.selectedPinBitmap.incrementRefCount();
                    fragment.endMarker.setBitmap(fragment.selectedPinBitmap);
                }

                final Layers layers = fragment.mapView.getLayerManager().getLayers();
                int index = fragment.firstMarkerLayerIndex;
                // The size check avoids an out-of-range index when the layer list has fewer
                // entries than firstMarkerLayerIndex expects.
                if (layers.size() > index) {
                    Layer layer = layers.get(index);
                    layer.requestRedraw();
                }
            }
        }
        // Only a tap inside this marker consumes the event; other taps pass on to further layers.
        return tapped;
    }
}
