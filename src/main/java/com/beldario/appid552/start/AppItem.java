/*
 * Plain promo entry, built by its constructor and read through public fields. Because Gson saves
 * by field name, renaming a field loses the values saved under the old name.
 */
package com.beldario.appid552.start;

/**
 * A promo item. type: 0 store package, 1 in-app link, 2 web link, 3 shown with a label. Saved with
 * Gson by field name.
 */
public class AppItem {
    public String title;
    public String subtitle;
    public String link;
    public int type;
    public int iconRes;

    public AppItem(String title, String subtitle, String link, int type, int iconRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.type = type;
        this.iconRes = iconRes;
    }
}
