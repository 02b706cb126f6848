/*
 * Second step of the delayed marker refresh. After MarkersRefreshRunnable's 500 ms delay, it logs
 * and calls the fragment's onActivityReady.
 */
package com.beldario.appid552.map;

import android.util.Log;

class MarkersRefreshTask implements Runnable {

    final MarkersRefreshRunnable outer;

    MarkersRefreshTask(MarkersRefreshRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Log.d("MapOsmForgeFragment", "refreshAllMarkersAsync");
        outer.fragment.onActivityReady();

    }
}
