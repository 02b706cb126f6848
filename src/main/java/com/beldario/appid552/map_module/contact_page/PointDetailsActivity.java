package com.beldario.appid552.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.appid552.database.MarkersTable;

import java.util.HashMap;

/**
 * The details pages the map screen opens: the city database's points of the category in the
 * "map_id" extra, or all its points when there is none.
 */
public class PointDetailsActivity extends ContactPageActivity {

    @Override
    public void setTag() {
        TAG = "PointDetailsActivity";
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        MarkersTable markersTable = new MarkersTable(this, mainDbFileName);
        SparseArray<HashMap<String, String>> markers;
        if (mapId == null || mapId.equals(""))
            markers = markersTable.select(null);
        else
            markers = markersTable.select(null, "map_id=?", new String[]{mapId});
        markersTable.closeDatabase();
        return markers;
    }
}
