/*
 * Shows map category rows as list items and acts on a tap. Each row is a map keyed by "map_name"
 * and "map_id". Inside EasyMapActivity, a tap resets that activity's state and then loads either a
 * map list or the markers for the chosen id, depending on isPrimaryCategory. Elsewhere, a tap may
 * log an analytics event and then hands the id and name to IntentChooser with the "map" type.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.EasyMapActivity;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.helper.IntentChooser;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter {

    final String LOG_TAG = "SearchPoiCategories";
    Context context;
    SparseArray<HashMap<String, String>> array;
    TextView title;
    /**
     * Set by the caller. True makes a tap set EasyMapActivity.mapIdFirst and reload the map list;
     * false sets selectedMapId and refreshes the markers.
     */
    boolean isPrimaryCategory;

    public SearchPoiCategoriesAdapter(Context con, SparseArray<HashMap<String, String>> array, boolean isPrimaryCategory){
        context = con;
        this.array = array;
        this.isPrimaryCategory = isPrimaryCategory;
    }

    @Override
    public int getCount() {
        // getView calls array.get(position) with the list position as the key, so the SparseArray must be
        // keyed 0..size-1.
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup vg) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused when given. A new row is inflated against the parent for its
        // layout params but is not attached here.
        if (view == null) {
            view = inflater.inflate(R.layout.search_poi_categories_item, vg, false);
        }
        title = (TextView) view.findViewById(R.id.search_poi_categories_item_title);
        final HashMap<String, String> map = array.get(position);
        final Object name = map.get("map_name");
        if (name != null) {
            title.setText(name.toString());
        }
        // The listener is replaced on every bind, so a recycled row acts on the map of the row it
        // now shows, not the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mapId = map.get("map_id");
                if (context instanceof EasyMapActivity) {
                    openCategoryInsideList(mapId);
                } else {
                    if (context instanceof MapActivity) {
                        ((SearchActivity)context).sendEvent("search_category", "button_press", map.get("map_name"));
                    }

                    if (name != null) {
                        new IntentChooser(context, "map", mapId, name.toString());
                    }
                }
            }
        });

        return view;
    }

    final void openCategoryInsideList(String mapId){
        Log.d(LOG_TAG, "mapId = " + mapId);

        // This is only reached when context is an EasyMapActivity, so the cast holds. resetState
        // runs before the new id is stored and before the reload starts.
        EasyMapActivity context = (EasyMapActivity) this.context;
        if(context != null){
            context.resetState();
            if(isPrimaryCategory){
                context.mapIdFirst = mapId;
                context.loadMapList();
            } else {
                context.selectedMapId = mapId;
                context.refreshMarkers(true, true);
            }
        }
    }

}
