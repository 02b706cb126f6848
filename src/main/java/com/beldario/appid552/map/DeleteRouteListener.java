/*
 * Click listener that logs a "delete route" map event and then clears the fragment's routes.
 */
package com.beldario.appid552.map;

import android.view.View;

class DeleteRouteListener implements View.OnClickListener {

	final MapOsmFragment fragment;

	DeleteRouteListener(MapOsmFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(View v) {
		fragment.activity.sendEvent("map", "vector", "delete route");
		fragment.clearRoutes();
	}
}
