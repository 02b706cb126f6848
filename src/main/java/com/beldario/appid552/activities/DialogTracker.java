/*
 * Holds at most one dialog at a time; track replaces any earlier one, and MapActivity.onDestroy
 * calls dismiss.
 */
package com.beldario.appid552.activities;

import android.app.AlertDialog;

/**
 * Keeps the map screen's open question (the buy dialog of routing) so that it closes with the
 * screen instead of leaking its window; an answered one is no longer tracked.
 */
class DialogTracker {
    AlertDialog dialog;
    boolean tracking;

    void track(AlertDialog dialog) {
        this.dialog = dialog;
        tracking = true;
    }

    void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    /**
     * Closes only a tracked dialog that still shows; after setTracking(false) the dialog is left
     * alone.
     */
    void dismiss() {
        if (tracking && dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
