/*
 * List adapter over saved region ids. Each row shows the name that openRegion saved under
 * "region_bind_activity_name_" plus the id, beside a download icon loaded through Picasso. Rows
 * have no backing objects, so getItem returns null and getItemId returns 0.
 */
package com.beldario.appid552.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;

import java.util.ArrayList;

public class RegionNameAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> regionIds;
    MyPreferencesManager preferences;

    //views
    TextView nameView;
    /**
     * These hold only the row bound last; each getView overwrites them.
     */
    ImageView iconView;


    RegionNameAdapter(Context context, ArrayList<String> regionIds) {
        this.context = context;
        this.regionIds = regionIds;

        preferences = new MyPreferencesManager(context);
    }

    @Override
    public int getCount() {
        return regionIds.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if(convertView == null){
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        //setup item
        nameView = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        nameView.setText(preferences.loadStringPreferences("region_bind_activity_name_" + regionIds.get(position)));

        iconView = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        iconView.setVisibility(View.VISIBLE);
        // Picasso loads the drawable into the reused view and cancels any earlier request for that
        // same view.
        Picasso.with(context).load(R.drawable.ic_file_download_black_24dp).into(iconView);

        return convertView;
    }
}
