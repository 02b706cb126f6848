/*
 * Switches the routing panel to its loading state. The delete icon is removed from layout, and the
 * loader and routing info become visible.
 */
package com.beldario.appid552.map;

import android.view.View;

class RoutingLoaderShowRunnable implements Runnable {
    final MapOsmFragment fragment;

    RoutingLoaderShowRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.routingDeleteIcon.setVisibility(View.GONE);
        fragment.routingLoader.setVisibility(View.VISIBLE);
        fragment.routingInfo.setVisibility(View.VISIBLE);
    }
}
