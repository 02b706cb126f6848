/*
 * Moves the list up one level by resetting the activity's state and reloading the map list.
 * Leaving a category's points also restores the root that was left earlier.
 */
package com.beldario.appid552.activities;

import android.view.View;

/**
 * The list's up row: from a category's points back to the categories they came from, from a
 * root's categories back to the roots.
 */
class UpButtonClickListener implements View.OnClickListener {
    final EasyMapActivity activity;

    UpButtonClickListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean fromPoints = activity.listLevel == 1;
        // resetState keeps the root just left in previousMapIdFirst.
        activity.resetState();
        activity.showAllPoints = false;
        activity.markersData = null;
        if (fromPoints) {
            // Only leaving points goes back to the saved root; leaving categories keeps whatever
            // the reset chose.
            activity.mapIdFirst = activity.previousMapIdFirst;
        }
        activity.loadMapList();
    }
}
