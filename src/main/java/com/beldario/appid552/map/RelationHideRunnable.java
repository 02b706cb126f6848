/*
 * Hides the relation container and clears any animation on the activity's vibrating view. When
 * that view exists and the relations panel is visible, it also tells the activity that the
 * relations were hidden.
 */
package com.beldario.appid552.map;

import android.view.View;

class RelationHideRunnable implements Runnable {
    final MapOsmFragment fragment;

    RelationHideRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.relationContainer.setVisibility(View.GONE);
        if (fragment.activity.vibratingView != null) {
            fragment.activity.vibratingView.setAnimation(null);
            if (fragment.activity.relationsPanel != null && fragment.activity.relationsPanel.isVisible())
                fragment.activity.onRelationsHidden();
        }
    }
}
