/*
 * Opens the markers_fts table of the given city database file; it can only be read if the file
 * ships it.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * Full-text copy of the points' latitude, longitude, name and server_id, searched with name MATCH (city database).
 */
public class MarkersVirtualTable extends DbManager {

    public MarkersVirtualTable(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "markers_fts", null);
    }
}
