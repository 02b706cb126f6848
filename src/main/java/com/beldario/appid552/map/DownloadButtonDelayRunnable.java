package com.beldario.appid552.map;

import android.os.Handler;
import android.os.Looper;

class DownloadButtonDelayRunnable implements Runnable {
    final MapOsmFragment fragment;

    DownloadButtonDelayRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {/*
            Starts a new Looper in this thread
        */
        Looper.prepare();

        // The handler posts to this thread's queue, so the button appears about 1500 ms later.
        new Handler().postDelayed(new DownloadButtonShowRunnable(this), 1500);

        // Blocks here to dispatch the delayed post; it returns only once the looper is quit.
        Looper.loop();
    }
}
