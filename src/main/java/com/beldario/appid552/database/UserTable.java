/*
 * Declares user_points in the user database, created when first constructed. allUserColumns lists
 * every column except _id, in CREATE order, so a select or copy with it carries the source point's
 * id in id while _id is assigned anew on insert. latitude and longitude are REAL, read back
 * through getDouble.
 */
package com.beldario.appid552.database;

import android.content.Context;

import com.beldario.appid552.helper.Settings;

/**
 * User points (user_point 1) and favourites (favorite 1). A favourite keeps the columns of the
 * marker it was copied from, the marker's own id included, so the row key is _id.
 */
public class UserTable extends DbManager {
    public static String[] allUserColumns = {"id", "server_id", "name", "country", "city", "address", "icon_url",
            "latitude", "longitude", "more_info_url", "favorite", "user_point", "description", "map_id", "map_name",
            "author", "recommended", "gallery", "gallery_author", "app_id"};

    public UserTable(Context context) {
        super(context, USER_DB, Settings.USER_DB_VERSION, "user_points", "CREATE TABLE IF NOT EXISTS user_points ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, server_id INTEGER, name TEXT, country TEXT, city TEXT, "
                + "address TEXT, icon_url TEXT, latitude REAL, longitude REAL, more_info_url TEXT, favorite INTEGER, "
                + "user_point INTEGER, description TEXT, map_id INTEGER, map_name TEXT, author TEXT, recommended INTEGER, "
                + "gallery TEXT, gallery_author TEXT, app_id TEXT)");
    }
}
