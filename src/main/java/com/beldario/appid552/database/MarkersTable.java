/*
 * Opens the markers table of the given city database file without creating it.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * The city's points (city database).
 */
public class MarkersTable extends DbManager {

    public MarkersTable(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "markers", null);
    }
}
