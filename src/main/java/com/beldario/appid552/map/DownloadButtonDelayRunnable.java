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
        // Posted after it with the same delay, so it runs once the button is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        }, 1500);

        // Blocks here to dispatch the delayed posts; it returns once the looper is quit.
        Looper.loop();
    }
}
