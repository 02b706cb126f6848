/*
 * Handles every editor action the same way, whatever the actionId or event: the search helper
 * saves and shows the points found. Returning true marks the action as handled.
 */
package com.beldario.appid552.activities;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's search key: every result found so far is shown on the map and in the list.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final EasyMapActivity activity;

    SearchEditorActionListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.searchHelper.savePointsToDb(true);
        return true;
    }
}
