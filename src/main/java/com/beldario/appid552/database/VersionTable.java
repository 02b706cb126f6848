/*
 * Opens the version table of the given city database file; nothing here writes to it.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * The city database's format: column sqlite (city database).
 */
public class VersionTable extends DbManager {

    public VersionTable(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "version", null);
    }
}
