/*
 * Shows the marker list inside MapActivity, writing its ListView into the activity's listView
 * field and asking the activity to fill it through updateList. onAttach must run before
 * onCreateView, because the activity it casts is used there to reach the list, switcher layout,
 * location helper and markers list. Each new view gets its own scroll listener, which is put back
 * to its starting state on pause. The empty-list tip is shown or hidden from the activity's
 * markersList.
 */
package com.beldario.appid552.map_module;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.MapActivity;

/*
 * Fragment for MapActivity. Contains list view with markers.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapListViewFragment extends Fragment {
	
	final String LOG_TAG = "MapListViewFragment";
	TextView noItemsInList;
	MapActivity superMapActivity;
	private ListViewListener listViewListener;
	View view;
	
	@Override
	public void onAttach(Context activity) { 
		super.onAttach(activity);
		// Throws ClassCastException if the host is any activity other than MapActivity.
		superMapActivity = (MapActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");
		
		setHasOptionsMenu(true);
		
		// A view kept from an earlier creation is detached from its old parent before a new one
		// replaces it.
		if (view != null){
			ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }     
		
        view = inflater.inflate(R.layout.map_listview, container, false);
		
		noItemsInList = (TextView) view.findViewById(R.id.map_listView_no_user_markers_tip);
		
		superMapActivity.listView = (ListView) view.findViewById(R.id.map_listView);
		
		// The listener holds the switcherLayout present at this moment; a later replacement of that
		// array is not seen here.
		listViewListener = new ListViewListener(superMapActivity.switcherLayout);
		superMapActivity.listView.setOnScrollListener(listViewListener);
		
		// Refills the list for the current location; the tip check that follows reads the
		// activity's markersList as it stands once this call returns.
		superMapActivity.updateList(superMapActivity.locationHelper.getLocation(), null, null);
		checkNoItemsText();
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (listViewListener != null) listViewListener.restoreSwitcherLayout();
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    try {
	        // Clears the support Fragment's private child manager by reflection. If that field is
	        // absent in the support library in use, detaching throws a RuntimeException.
	        java.lang.reflect.Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}

	/**
	 * Needs the view from onCreateView. A null or empty markersList shows the tip layout; any
	 * entries hide it.
	 */
	public void checkNoItemsText(){
		LinearLayout noUserMarkersLayout = (LinearLayout)view.findViewById(R.id.map_listview_tip_layout);
		
		if (superMapActivity.markersList == null || (superMapActivity.markersList != null && superMapActivity.markersList.size() == 0)) {
			noUserMarkersLayout.setVisibility(View.VISIBLE);
		} else {
			noUserMarkersLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides only the tip TextView, not the layout that checkNoItemsText toggles.
	 */
	public void hideNoItemText(){
		if (noItemsInList != null) noItemsInList.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		}
		return super.onOptionsItemSelected(item);
	}
	
	
}
