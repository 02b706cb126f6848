/*
 * Keeps the title color in memory and persists it through MyPreferencesManager under the
 * "titleColor" key, with blue as the default. It also builds ARGB colors from a JSON array.
 */
package com.beldario.appid552.theme;

import android.content.Context;
import android.graphics.Color;

import com.beldario.appid552.helper.MyPreferencesManager;

public class ThemeColor {

    Context context;
    int titleColor = 0;

    public ThemeColor(Context context) {
        this.context = context;
    }

    public int getTitleColor() {

        int color;
        // 0 serves as "not loaded", so a stored value of 0 is read from preferences again on every
        // call and then replaced by blue.
        if (titleColor != 0) {
            color = titleColor;
        } else {
            MyPreferencesManager manager = new MyPreferencesManager(context);
            titleColor = manager.loadIntPreferences("titleColor");
            if (titleColor == 0)
                color = Color.BLUE;
            else
                color = titleColor;

        }
        return color;
    }

    /**
     * obj must be a JSON array whose first three entries are red, green and blue as numbers or
     * numeric strings. For example, [255, 128, 0] with alpha 255 gives opaque orange.
     */
    public static int argbFromList(final Object obj, final int alpha) {
        final org.json.simple.JSONArray list = (org.json.simple.JSONArray) obj;
        return Color.argb(alpha, Integer.valueOf(list.get(0).toString()),
                Integer.valueOf(list.get(1).toString()),
                Integer.valueOf(list.get(2).toString()));
    }

    public void setTitleColor(int color) {
        this.titleColor = color;
        MyPreferencesManager manager = new MyPreferencesManager(context);
        manager.saveIntPreferences("titleColor", this.titleColor);
    }
}
