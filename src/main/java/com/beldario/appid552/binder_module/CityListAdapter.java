/*
 * Expandable list adapter over two parallel lists: groups.get(i) holds a "groupName" map, and
 * children.get(i) holds that group's city maps, each shown by its "cityName" value. Group and
 * child rows share one standard list layout and reuse convertView. Group rows also show a chevron
 * that follows their expanded state. Ids are plain positions and hasStableIds is false.
 */
package com.beldario.appid552.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid552.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter extends BaseExpandableListAdapter {

    Context context;
    ArrayList<Map<String, String>> groups;
    /**
     * Must hold one inner list per group, in the same order as groups; getChildrenCount and
     * getChild index it by group position.
     */
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> extraItems;

    public CityListAdapter(Context context, ArrayList<Map<String, String>> groups, ArrayList<ArrayList<Map<String, String>>> children, ArrayList<Map<String, String>> extraItems) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.extraItems = extraItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids count only within a group, so children of different groups share ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false takes layout params from it without attaching; the
            // list attaches the row itself.
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView cityNameText = (TextView) convertView.findViewById(R.id.standart_listview_item_text);

        cityNameText.setText(children.get(groupPosition).get(childPosition).get("cityName"));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView groupNameText = (TextView) convertView.findViewById(R.id.standart_listview_item_text);

        groupNameText.setText(groups.get(groupPosition).get("groupName"));

        ImageView icon = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        //all icons visible, on open - right on close - down
        icon.setVisibility(View.VISIBLE);

        if(isExpanded) {
            icon.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
