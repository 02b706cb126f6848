/*
 * Declares route_points in the user database, created when first constructed. Apart from its own
 * key _id, a row holds my_order and id, the id of the point it was copied from; nothing makes id
 * unique, so the same point can appear in several rows. latitude and longitude are REAL and are
 * read back through getDouble.
 */
package com.beldario.appid552.database;

import android.content.Context;

import com.beldario.appid552.helper.Settings;

/**
 * Points of a route (route_id and map_id hold the route's id), with every column of the marker or
 * user point they were copied from, its own id included, so the row key is _id.
 */
public class RoutePointsTable extends DbManager {

    public RoutePointsTable(Context context) {
        super(context, USER_DB, Settings.USER_DB_VERSION, "route_points", "CREATE TABLE IF NOT EXISTS route_points ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, route_id INTEGER, my_order INTEGER, id INTEGER, server_id INTEGER, "
                + "name TEXT, country TEXT, city TEXT, address TEXT, icon_url TEXT, latitude REAL, longitude REAL, "
                + "more_info_url TEXT, favorite INTEGER, user_point INTEGER, description TEXT, map_id INTEGER, map_name TEXT, "
                + "author TEXT, recommended INTEGER, gallery TEXT, gallery_author TEXT, app_id TEXT, tel_ext TEXT, "
                + "website TEXT, email TEXT, opening_hours TEXT, descriptionAuthor TEXT, descriptionUrl TEXT, "
                + "ratingPlus INTEGER, ratingMinus INTEGER)");
    }
}
