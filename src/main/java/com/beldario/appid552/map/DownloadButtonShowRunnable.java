/*
 * Runs after DownloadButtonDelayRunnable's delay and shows the fragment's button for downloading
 * another map.
 */
package com.beldario.appid552.map;

class DownloadButtonShowRunnable implements Runnable {
    final DownloadButtonDelayRunnable outer;

    DownloadButtonShowRunnable(DownloadButtonDelayRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.fragment.showDownloadOtherMapButton();
    }
}
