/*
 * Fills the other-cities screen inside the SubActivity drawer: a flat list of ids from the
 * region_click_id preference set, then a grouped list of relations. The relations come from
 * BindHelper.loadRelations at once or, when that returns null, from a MyTaskGet request tagged
 * "RegionBindActivity", and onDataLoaded groups them. Taps in both lists lead to openCity, which
 * picks between switching the region in the app and opening a store page.
 */
package com.beldario.appid552.binder_module;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The other cities: the cities opened before (region_click_id), then the relations list
 * (files/relations.json, else fetched from the relations server) grouped by its "group". A tap on
 * a city opens it (openCity).
 */
public class RegionBindActivity extends SubActivity {

    BindHelper bindHelper = new BindHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.region_bind, null, false);
        mDrawer.addView(contentView, 0);

        // One final list feeds both the adapter and the click listener, so a tapped position is
        // also the index of its id.
        final ArrayList<String> openedIds = new ArrayList<>();
        Set<String> clickedIds = myPreferencesManager.loadStringSet("region_click_id");
        // A preference never saved loads as null and leaves the list empty; a set has no fixed
        // order, so the list has none either.
        if (clickedIds != null)
            openedIds.addAll(clickedIds);
        ListView openedList = (ListView) findViewById(R.id.region_bind_opened);
        openedList.setAdapter(new RegionNameAdapter(this, openedIds));
        openedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the id of an opened city is known, so the name passed on is null.
                openCity(openedIds.get(position), null);
            }
        });

        // A non-null stored copy is shown at once; otherwise the request asks the server in the
        // device language, for example lang=de.
        Object relations = bindHelper.loadRelations(this);
        if (relations != null)
            onDataLoaded(relations);
        else
            new MyTaskGet(this, "RegionBindActivity").execute("http://mt.relations.example" + Settings.APP_RELATIONS + "?lang=" + Locale.getDefault().getLanguage());
    }

    @Override
    public void setTag() {
        TAG = "RegionBindActivity";
    }

    /**
     * A build that may change the app id (Settings.isUserCanChangeId) opens the city in the app
     * (BindHelper.openRegion); any other opens the city's own app's store page.
     */
    void openCity(String appId, String appName) {
        // When the id may not change, the id is appended to the package prefix, so "17" opens the
        // page of com.beldario.appid17.
        if (Settings.isUserCanChangeId)
            bindHelper.openRegion(this, myPreferencesManager, appId, appName, BindTarget.BinderModule);
        else
            bindHelper.openAppPage(this, "com.beldario.appid" + appId);
    }

    /**
     * Groups the relations by "group" in the order they come; anything but a list (no answer)
     * leaves the screen as it is.
     */
    public void onDataLoaded(Object json) {
        if (!(json instanceof JSONArray))
            return;

        // groups and children are parallel lists in first-seen order: groups.get(i) names the
        // group whose cities are children.get(i), and citiesByGroup only finds a group's list
        // again.
        ArrayList<Map<String, String>> groups = new ArrayList<>();
        final ArrayList<ArrayList<Map<String, String>>> children = new ArrayList<>();
        Map<String, ArrayList<Map<String, String>>> citiesByGroup = new HashMap<>();
        for (Object item : (JSONArray) json) {
            JSONObject relation = (JSONObject) item;
            // String.valueOf turns a missing key into "null", so relations without a group gather
            // under a group named "null"; the same holds for name and id below.
            String groupName = String.valueOf(relation.get("group"));
            ArrayList<Map<String, String>> cities = citiesByGroup.get(groupName);
            // A new group is added at the same index in groups and children, so groups A, B, A
            // give [A, B] and [[first, third], [second]].
            if (cities == null) {
                cities = new ArrayList<>();
                citiesByGroup.put(groupName, cities);
                Map<String, String> group = new HashMap<>();
                group.put("groupName", groupName);
                groups.add(group);
                children.add(cities);
            }
            Map<String, String> city = new HashMap<>();
            city.put("cityName", String.valueOf(relation.get("name")));
            city.put("id", String.valueOf(relation.get("id")));
            cities.add(city);
        }

        ExpandableListView cityList = (ExpandableListView) findViewById(R.id.region_bind_cities);
        cityList.setAdapter(new CityListAdapter(this, groups, children, null));
        cityList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The positions index the final children list and so pick the tapped relation;
                // returning true marks the click as handled.
                Map<String, String> city = children.get(groupPosition).get(childPosition);
                openCity(city.get("id"), city.get("cityName"));
                return true;
            }
        });
    }
}
