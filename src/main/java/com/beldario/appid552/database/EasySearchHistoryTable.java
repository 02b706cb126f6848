/*
 * Declares the easy_search_history table of the user database, created when first constructed.
 * ALL_COLUMNS follows the CREATE statement column for column; latitude and longitude are REAL, so
 * select returns them through getDouble.
 */
package com.beldario.appid552.database;

import android.content.Context;

import com.beldario.appid552.helper.Settings;

/**
 * Search results the user opened, newest last.
 */
public class EasySearchHistoryTable extends DbManager {
    public static final String[] ALL_COLUMNS = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};

    public EasySearchHistoryTable(Context context) {
        super(context, USER_DB, Settings.USER_DB_VERSION, "easy_search_history", "CREATE TABLE IF NOT EXISTS easy_search_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, server_id INTEGER, latitude REAL, "
                + "longitude REAL, map_id INTEGER)");
    }
}
