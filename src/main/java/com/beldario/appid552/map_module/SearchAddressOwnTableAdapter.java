/*
 * Shows own-table address results with the same row layout and distance rules as the offline list,
 * reading the title from the "msa_address" key. Tapping a row saves a user point in UserTable
 * whose name and address are both that text, zeroes the saved last map position and zoom, and
 * returns the place to SearchActivity before closing it.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class SearchAddressOwnTableAdapter extends BaseAdapter {
    final String LOG_TAG = "SearchAddressOwnTableAdapter";
    Context context;
    /**
     * Rows in display order; each item map holds msa_address, latitude and longitude as strings.
     */
    MarkersSorted[] array;
    LinearLayout layout;
    TextView textView, coordinates;
    MyPreferencesManager myPreferencesManager;

    public SearchAddressOwnTableAdapter(Context context, MarkersSorted[] array){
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
        // A recycled row keeps its previous texts unless they are set again below.
        if (convertView == null) convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);
        textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        coordinates = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);
        // Kept final so the click listener uses this row's data, not the shared fields that the
        // next getView call overwrites.
        final HashMap<String, String> item = array[position].item;
        final Object address = item.get("msa_address");
        if (address != null) textView.setText(address.toString());
        // A distance of exactly 0 leaves the label with its current text; otherwise, outside US
        // and GB, the value is shown in kilometres.
        if (array[position].distance != 0) {
            if (!Locale.getDefault().getCountry().equals("US") && !Locale.getDefault().getCountry().equals("GB")) {
                coordinates.setText(String.format("%.2f", (array[position].distance)) + " " + context.getString(R.string.default_kilometers));
            } else {
                // For example, 10.0 km divided by 1.609344 gives 6.2137..., shown as "6.21" with
                // the miles string.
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
                // The random id, negative values included, becomes both server_id and the
                // search_server_id extra.
                int serverId = random.nextInt();

                // save poi into user table
                values.put("server_id", serverId);
                // The address text doubles as the name, because these rows carry no separate name.
                values.put("name", (String) address);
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
                // The database is opened per click and closed right after the single insert.
                dbManager.closeDatabase();

                myPreferencesManager.saveFloatPreferences("last_latitude", 0f);
                myPreferencesManager.saveFloatPreferences("last_longitude", 0f);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent intent = new Intent();
                // These extras are Doubles. Double.valueOf throws
                // NumberFormatException on non-numeric text and NullPointerException on a missing
                // value.
                intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
                intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
                intent.putExtra("name", (String) address);
                intent.putExtra("search_server_id", String.valueOf(serverId));

                // The context must be a SearchActivity, or this cast throws ClassCastException.
                SearchActivity activity = (SearchActivity) context;
                // setPickResult runs before finish so the result reaches the waiting caller.
                activity.setPickResult(intent);
                activity.finish();
            }
        });
        return convertView;
    }
}
