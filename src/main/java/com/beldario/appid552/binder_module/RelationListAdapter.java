/*
 * List adapter over a JSON array of relation objects that shows each entry's "name" in the
 * standard list row. Only the row at selectedPosition shows its icon. setRelations swaps the array
 * and refreshes the list.
 */
package com.beldario.appid552.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid552.R;

public class RelationListAdapter extends BaseAdapter {

    Context context;
    org.json.simple.JSONArray relations;
    /**
     * A value such as -1 matches no row, so every icon stays hidden.
     */
    int selectedPosition;

    //views
    TextView nameView;
    ImageView iconView;

    public RelationListAdapter(Context context, org.json.simple.JSONArray relations, int selectedPosition) {
        this.context = context;
        this.relations = relations;
        this.selectedPosition = selectedPosition;
    }

    public void setRelations(org.json.simple.JSONArray relations) {
        this.relations = relations;
        //refresh adapter
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return relations.size();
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
        iconView = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);

        // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not a row
        // is selected.
        if(position == selectedPosition)
            iconView.setVisibility(View.VISIBLE);
        else
            iconView.setVisibility(View.INVISIBLE);

        //get item
        org.json.simple.JSONObject relation = (org.json.simple.JSONObject) relations.get(position);

        // A null entry or missing name leaves the reused row's earlier text in place.
        if(relation != null) {
            Object objName = relation.get("name");
            if(objName != null) {
                nameView.setText(objName.toString());
            }
        }

        return convertView;
    }


}
