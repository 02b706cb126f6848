/*
 * Opens map_list_first of the given city database file, which must already hold it.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * Root categories (city database).
 */
public class MapListFirst extends DbManager {

    public MapListFirst(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "map_list_first", null);
    }
}
