/*
 * Opens the search history when the box gains focus while empty and no search is running. Losing
 * focus, or gaining it with text in the box, does nothing.
 */
package com.beldario.appid552.activities;

import android.view.View;
import android.widget.TextView;

/**
 * The toolbar search box: getting the focus while empty shows the search history.
 */
class SearchFocusListener implements View.OnFocusChangeListener {
    final EasyMapActivity activity;

    SearchFocusListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The listener is set on a TextView, which this cast assumes.
        if (hasFocus && ((TextView) v).getText().length() == 0 && !activity.searchHelper.isSearchInProgress) {
            activity.searchHelper.startSearchNoQuery();
        }
    }
}
