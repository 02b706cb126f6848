/*
 * Builds the set of points behind the detail pages from the local databases. When itemId is -1 it
 * first looks up the user's point by serverId, and it falls back to the markers table when that
 * finds nothing.
 */
package com.beldario.appid552.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.UserTable;

import java.util.HashMap;

/**
 * The details pages the map screen opens: a user point opened by its server id (id -1) alone, else
 * the city database's points of the category in the "map_id" extra, or all its points when there
 * is none.
 */
public class PointDetailsActivity extends ContactPageActivity {

    @Override
    public void setTag() {
        TAG = "PointDetailsActivity";
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        if (itemId == -1) {
            UserTable userTable = new UserTable(this);
            // Only rows with user_point 1 and this server_id match; both values are bound as query
            // arguments.
            SparseArray<HashMap<String, String>> points = userTable.select(null, "server_id=? AND user_point=?", new String[]{serverId, "1"});
            // Closed before either return, so each call opens and releases its own database
            // handle.
            userTable.closeDatabase();
            if (points.size() > 0)
                return points;
        }
        MarkersTable markersTable = new MarkersTable(this, mainDbFileName);
        SparseArray<HashMap<String, String>> markers;
        // A null mapId and an empty one both select every marker.
        if (mapId == null || mapId.equals(""))
            markers = markersTable.select(null);
        else
            markers = markersTable.select(null, "map_id=?", new String[]{mapId});
        markersTable.closeDatabase();
        return markers;
    }
}
