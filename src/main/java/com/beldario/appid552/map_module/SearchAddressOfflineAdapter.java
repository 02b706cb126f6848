/*
 * Lists offline address results, each row showing the entry's "address" and its distance in
 * kilometres, or in miles for US and GB locales. Tapping a row stores the place as a user point in
 * UserTable under a random server id and zeroes the saved last map position and zoom. It then
 * returns the coordinates, name and that id through SearchActivity.setPickResult and closes the
 * search screen. The context passed in must be that SearchActivity, since the click handler casts
 * it.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class SearchAddressOfflineAdapter extends BaseAdapter {
    Context context;
    /**
     * Rows in display order; each item map supplies address, name, latitude and longitude as
     * strings, and distance is shown as kilometres.
     */
    MarkersSorted[] array;
    /**
     * Shared by all rows but rebuilt on every getView call, so each row gets its own drawable
     * objects.
     */
    StateListDrawable states;
    ShapeDrawable normalSd, pressedSd, focusedSd;
    LinearLayout layout;
    TextView textView, coordinates;
    MyPreferencesManager myPreferencesManager;

    public SearchAddressOfflineAdapter(Context context, MarkersSorted[] array){
        this.context = context;
        this.array = array;
        myPreferencesManager = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        return array.length;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as it is, so anything not set again below keeps that row's
        // earlier content.
        if (convertView == null) convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);
        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);
        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        // The empty state set matches every state, so it is added last. StateListDrawable uses the
        // first matching entry, and if this one came first it would hide the Lavender pressed and
        // focused colours.
        states.addState(new int[]{}, normalSd);
        convertView.setBackgroundDrawable(states);

        textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        coordinates = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);
        // item and address are final locals, so the click listener keeps this row's data even
        // though the textView, coordinates and layout fields are overwritten by the next getView
        // call.
        final HashMap<String, String> item = array[position].item;
        final Object address = item.get("address");
        if (address != null) textView.setText(address.toString());
        // A distance of exactly 0 skips the label, leaving whatever text the view already had.
        if (array[position].distance != 0) {
            if (!Locale.getDefault().getCountry().equals("US") && !Locale.getDefault().getCountry().equals("GB")) {
                // %.2f formats with the default locale, so some locales show a decimal comma.
                coordinates.setText(String.format("%.2f", (array[position].distance)) + " " + context.getString(R.string.default_kilometers));
            } else {
                // Kilometres become miles by dividing by 1.609344; for example, 5.0 km gives
                // 3.106..., shown as "3.11".
                float value = (float) ((array[position].distance) / 1.609344);
                coordinates.setText(String.format("%.2f", value) + " " + context.getString(R.string.default_mills));
            }
        }

        layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbManager dbManager = new UserTable(context);

                ContentValues values = new ContentValues();
                Random random = new Random();
                // Any int, negative included, may be drawn. It is stored as server_id and also
                // returned as the search_server_id extra, tying the result to the inserted row.
                int serverId = random.nextInt();

                // save poi into user table
                values.put("server_id", serverId);
                values.put("name", item.get("name"));
                values.put("country", "");
                values.put("city", "");
                values.put("address", (String) address);
                values.put("icon_url", "");
                values.put("latitude", item.get("latitude"));
                values.put("longitude", item.get("longitude"));
                values.put("more_info_url", "");
                values.put("favorite", 0);
                values.put("user_point", 1);
                values.put("description", "");

                dbManager.insert(values);
                // A new UserTable is opened per click and closed right after its single insert.
                dbManager.closeDatabase();

                myPreferencesManager.saveFloatPreferences("last_latitude", 0f);
                myPreferencesManager.saveFloatPreferences("last_longitude", 0f);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent intent = new Intent();
                // The coordinates are passed back as doubles, as every other search result is.
                intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
                intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
                intent.putExtra("name", item.get("name"));
                intent.putExtra("search_server_id", String.valueOf(serverId));

                SearchActivity activity = (SearchActivity) context;
                // The result must be set before finish, or the waiting caller does not receive it.
                activity.setPickResult(intent);

                activity.finish();
            }
        });
        return convertView;
    }
}
