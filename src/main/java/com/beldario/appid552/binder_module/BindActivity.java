/*
 * Screen listing related regions. onCreate builds the layout and the left menu, then starts a
 * MyTaskGet download of the launching intent's "url" extra. The task hands its result to
 * onDataLoaded, which fills the list through a RelationListAdapter with no highlighted row.
 * Without the extra nothing is fetched and the list stays empty.
 */
package com.beldario.appid552.binder_module;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.helper.MyTaskGet;

import org.json.simple.JSONArray;

public class BindActivity extends SubActivity {

    //views
    ListView regionList;

    Region selectedRegion;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder);
        super.loadLeftMenu();
        loadRelationsFromUrl();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Views are dropped on stop, and onDataLoaded looks the list up again by id, so a result
        // arriving later still finds it.
        regionList = null;
        selectedRegion = null;
    }

    @Override
    public void setTag() {
        TAG = "BindActivity";
    }

    @Override
    public void setActionBarTitle() {
        //no title
    }

    public void loadRelationsFromUrl() {
        String url = "";
        Intent topIntent = getIntent();
        url = topIntent.getStringExtra("url");

        MyTaskGet taskGet = new MyTaskGet(this, "BindActivity");

        if(url != null)
            taskGet.execute(url);
    }

    /**
     * MyTaskGet's "BindActivity" result: the downloaded relations list; anything but a list (no
     * answer) leaves the screen empty.
     */
    public void onDataLoaded(Object json) {
        if (!(json instanceof JSONArray))
            return;
        regionList = (ListView) findViewById(R.id.binder_list);
        // -1 matches no position, so no row shows its icon.
        regionList.setAdapter(new RelationListAdapter(this, (JSONArray) json, -1));
    }
}
