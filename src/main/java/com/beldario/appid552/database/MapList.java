/*
 * Opens map_list of the given city database file; createSql is null, so nothing here creates it.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * Categories of points; map_id_first names the root in MapListFirst (city database).
 */
public class MapList extends DbManager {

    public MapList(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "map_list", null);
    }
}
