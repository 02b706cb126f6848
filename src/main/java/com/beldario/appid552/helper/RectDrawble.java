/*
 * ShapeDrawable with no shape set, so it fills its bounds in the colour given.
 */
package com.beldario.appid552.helper;

import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {
        super();
        getPaint().setColor(color);
    }

}
