/*
 * Picks the map pin for a place from its string attributes and hands it out as a Drawable or as an
 * android Bitmap. getBitmapIcon goes through getDrawableIcon, which chooses a pin resource, and
 * then converts that pin with drawableToBitmap.
 */
package com.beldario.appid552.map_module.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.beldario.appid552.R;
import com.beldario.appid552.theme.ThemeColor;

import java.util.HashMap;

public class MarkerIconHelper {
    Context context;
    final String LOG_TAG = "MarkerIconHelper";
    ThemeColor colorsManager;

    public MarkerIconHelper(Context context) {
        this.context = context;
        colorsManager = new ThemeColor(context);
    }

    /**
     * A BitmapDrawable gives back the bitmap it holds; any other drawable is painted into a new
     * ARGB_8888 bitmap of its intrinsic width and height.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    private Drawable getDrawableById(int id) {
        return context.getResources().getDrawable(id);
    }

    /**
     * The "favorite" flag wins over "recommended": favorite "1" with recommended "1" gives the
     * favorite pin, favorite "0" with recommended "1" gives the recommended icon, and anything
     * else gives the normal pin.
     */
    private Drawable getIconForNormalMap(HashMap<String, String> geoInfoElement) {
        Object favObject = geoInfoElement.get("favorite");
        Object recommendedObject = geoInfoElement.get("recommended");

        int isFav = 0;
        int isRecommended = 0;

        // A missing key, or a value that is not an integer such as "yes", leaves the flag at 0
        // because the parse error is swallowed.
        if (favObject != null) {
            try {
                isFav = Integer.parseInt(favObject.toString());
            } catch (Exception e) {
            }
        }

        if (recommendedObject != null) {
            try {
                isRecommended = Integer.parseInt(recommendedObject.toString());
            } catch (Exception e) {
            }
        }


        if (isFav == 1) {
            return getDrawableById(R.drawable.favorite_pin);
        } else if (isRecommended == 1) {
            return getDrawableById(R.drawable.icon_map_recommended);
        }

        return getDrawableById(R.drawable.normal_pin);
    }

    public Bitmap getBitmapIcon(HashMap<String, String> geoInfoMapElement) {
        Drawable drawable = getDrawableIcon(geoInfoMapElement);
        return drawableToBitmap(drawable);
    }

    public Drawable getDrawableIcon(HashMap<String, String> geoInfoMapElement) {
        return getIconForNormalMap(geoInfoMapElement);
    }

}
