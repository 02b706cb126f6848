/*
 * Posts a MarkersRefreshTask with a 500 ms delay, on a Handler for the thread that runs it.
 */
package com.beldario.appid552.map;

import android.os.Handler;

class MarkersRefreshRunnable implements Runnable {
    final MapOsmFragment fragment;

    MarkersRefreshRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new Handler().postDelayed(new MarkersRefreshTask(this), 500);
    }
}
