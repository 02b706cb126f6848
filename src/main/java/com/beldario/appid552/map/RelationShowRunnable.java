/*
 * Shows the relation container only when it holds at least one child view. An empty container is
 * left as it is.
 */
package com.beldario.appid552.map;

import android.view.View;

class RelationShowRunnable implements Runnable {
    final MapOsmFragment fragment;

    RelationShowRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.relationContainer.getChildCount() > 0)
            fragment.relationContainer.setVisibility(View.VISIBLE);
    }
}
