/*
 * Owns the search layout added to the map screen's toolbar and its open or closed state. The
 * constructor adds the layout hidden, which matches isSearchClosed starting true.
 * displaySearchView changes both together. On close it also empties the text and hides the
 * keyboard, the loader and the activity's searchResultsContainer, so the next open starts empty.
 */
package com.beldario.appid552.map_module.easymap;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.EasyMapActivity;

/**
 * The search box in the map screen's toolbar (layout toolbar_search): closed at first, opened by
 * the search menu item. Closing it empties it and hides its results.
 */
public class EasyMapToolbarSearch {
    EasyMapActivity easyMapActivity;
    View searchLayout;
    public EditText toolbarSearchView;
    public View loader;
    public boolean isSearchClosed = true;

    public EasyMapToolbarSearch(EasyMapActivity easyMapActivity, Toolbar toolbar) {
        this.easyMapActivity = easyMapActivity;
        // The toolbar is passed as the parent only for layout params; attachToRoot is false
        // because addView attaches the layout on the next line.
        searchLayout = LayoutInflater.from(easyMapActivity).inflate(R.layout.toolbar_search, toolbar, false);
        toolbar.addView(searchLayout);
        toolbarSearchView = (EditText) searchLayout.findViewById(R.id.toolbar_search_text);
        loader = searchLayout.findViewById(R.id.toolbar_search_loader);
        searchLayout.setVisibility(View.GONE);
    }

    public void displaySearchView(boolean show) {
        // Set first, so that emptying the box below starts no search.
        isSearchClosed = !show;
        InputMethodManager keyboard = (InputMethodManager) easyMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            searchLayout.setVisibility(View.VISIBLE);
            toolbarSearchView.requestFocus();
            // Called after requestFocus, since the keyboard opens for the focused view.
            keyboard.showSoftInput(toolbarSearchView, 0);
        } else {
            toolbarSearchView.setText("");
            toolbarSearchView.clearFocus();
            // Uses the text box's window token, which exists only while the view is attached.
            keyboard.hideSoftInputFromWindow(toolbarSearchView.getWindowToken(), 0);
            loader.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            easyMapActivity.searchResultsContainer.setVisibility(View.GONE);
        }
    }
}
