/*
 * Declares the easy_search table of the user database: the columns of easy_search_history plus
 * is_history, an integer per row. ALL_COLUMNS follows the CREATE statement in the same order.
 */
package com.beldario.appid552.database;

import android.content.Context;

import com.beldario.appid552.helper.Settings;

/**
 * The rows shown under the toolbar search box, in the order the search wrote them.
 */
public class EasySearchTable extends DbManager {
    public static final String[] ALL_COLUMNS = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"};

    public EasySearchTable(Context context) {
        super(context, USER_DB, Settings.USER_DB_VERSION, "easy_search", "CREATE TABLE IF NOT EXISTS easy_search ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, server_id INTEGER, latitude REAL, "
                + "longitude REAL, map_id INTEGER, is_history INTEGER)");
    }
}
