/*
 * Older variant of the category list, fed by main-menu rows that hold "title" and "button_id".
 * Each bind gives the row a fresh pressed, focused and normal background and a new click listener.
 * A tap logs an analytics event when the host is a SearchActivity, then passes the button id and
 * title to IntentChooser with the "map" type.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.IntentChooser;

import java.util.HashMap;

public class SearchPoiCategoriesAdapterOld extends BaseAdapter {

    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    StateListDrawable states;
    final String LOG_TAG = "MarkersAdapter";
    Context context;
    SparseArray<HashMap<String, String>> array;
    TextView title;

    public SearchPoiCategoriesAdapterOld(Context con, SparseArray<HashMap<String, String>> array){
        context = con;
        this.array = array;
    }

    @Override
    public int getCount() {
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
        Log.d(LOG_TAG, "getView");

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Inflated with no parent, so the new row gets no layout params from the list here and
            // the ListView attaches it itself.
            view = inflater.inflate(R.layout.search_poi_categories_item, null);
        }

        // A new StateListDrawable and its three shapes are built on every getView and stored in
        // fields, so those fields hold only the drawables of the row bound last.
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed},  pressedSd);

        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);

        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        // The empty state set matches any state, and StateListDrawable uses the first entry that
        // matches. This white default must therefore come after the pressed and focused Lavender
        // entries, or it would hide them.
        states.addState(new int[]{}, normalSd);
        view.setBackgroundDrawable(states);

        title = (TextView) view.findViewById(R.id.search_poi_categories_item_title);
        final HashMap<String, String> map = array.get(position);
        final Object name = map.get("title");
        if (name != null) {
            title.setText(name.toString());
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof SearchActivity){
                    ((SearchActivity)context).sendEvent("search_category", "button_press", map.get("title"));
                }
                // Runs for every host; only the analytics call above depends on the context being
                // a SearchActivity.
                new IntentChooser(context, "map", map.get("button_id"), map.get("title"));
            }
        });

        return view;
    }

}
