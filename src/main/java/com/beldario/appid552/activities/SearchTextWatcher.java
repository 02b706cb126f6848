/*
 * Only afterTextChanged acts, once per edit. It picks one of three routes by whether a search is
 * running and whether the trimmed text is empty.
 */
package com.beldario.appid552.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches as the user types. A query typed while a search runs waits in pendingQuery, which the
 * running search starts when it finishes; an emptied box shows the history.
 */
class SearchTextWatcher implements TextWatcher {
    final EasyMapActivity activity;

    SearchTextWatcher(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits made while the search box is closed start nothing.
        if (activity.toolbarSearch.isSearchClosed) {
            return;
        }
        // Trimming makes a box holding only spaces count as empty, so "  " shows the history.
        String query = s.toString().trim();
        if (activity.searchHelper.isSearchInProgress) {
            // Only the latest query waits; emptying the box clears the waiting query to null.
            activity.pendingQuery = query.isEmpty() ? null : query;
        } else if (query.isEmpty()) {
            activity.searchHelper.startSearchNoQuery();
        } else {
            activity.searchHelper.startSearch(query);
        }
    }
}
