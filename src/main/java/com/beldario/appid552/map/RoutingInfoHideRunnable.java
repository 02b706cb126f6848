/*
 * Hides the fragment's routing info view with GONE, which also removes it from layout.
 */
package com.beldario.appid552.map;

import android.view.View;

class RoutingInfoHideRunnable implements Runnable {
    final MapOsmFragment fragment;

    RoutingInfoHideRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.routingInfo.setVisibility(View.GONE);
    }
}
