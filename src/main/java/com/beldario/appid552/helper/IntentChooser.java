/*
 * Does all its work in the constructor: it maps the type keyword to an activity through SCREENS,
 * falls back to an ACTION_VIEW link, adds the map extras and starts the intent at once.
 */
package com.beldario.appid552.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the screen named by a keyword of the left menu or of a config promo item: "map" opens the
 * map on the category value named name, "site" opens the URL value, any other string is opened as
 * a link.
 */
public class IntentChooser {
    static final String[][] SCREENS = {
            {"map", "activities.GetDirectionsActivity"},
            {"main_menu", "MainActivity"},
            {"search", "map_module.SearchActivity"},
            {"favorites", "map_module.FavoriteListActivity"},
            {"categories", "map_module.CategoriesListActivity"},
            {"settings", "preferences.SettingsActivity"},
            {"map_settings", "map_module.MapSettingsActivity"},
            {"regions", "binder_module.RegionBindActivity"},
            {"gallery", "map_module.MapGalleryActivity"},
            {"sale", "sale.SaleActivity"}};

    public IntentChooser(Context context, String type, String value, String name) {
        Intent intent = null;
        for (String[] screen : SCREENS) {
            // The class name is prefixed with the app package, so "search" starts
            // com.beldario.appid552.map_module.SearchActivity.
            if (screen[0].equals(type))
                intent = new Intent().setClassName(context, "com.beldario.appid552." + screen[1]);
        }
        if (intent == null) {
            // For "site" the value is the link; for any other unknown keyword the keyword itself
            // is parsed as the URI.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(type.equals("site") ? value : type));
        } else if (value != null) {
            intent.putExtra("map_id", value);
            intent.putExtra("map_name", name);
        }
        context.startActivity(intent);
    }
}
