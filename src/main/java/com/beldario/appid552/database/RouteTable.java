/*
 * Declares routes in the user database; its key column is id, not _id, and app_id is kept as text
 * per route.
 */
package com.beldario.appid552.database;

import android.content.Context;

import com.beldario.appid552.helper.Settings;

/**
 * The user's routes ("Day 1"), one list of route points each.
 */
public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, USER_DB, Settings.USER_DB_VERSION, "routes", "CREATE TABLE IF NOT EXISTS routes ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, app_id TEXT)");
    }
}
