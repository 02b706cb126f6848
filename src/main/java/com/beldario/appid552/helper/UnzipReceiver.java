/*
 * Forwards a download-finished broadcast to the hosting MapActivity: it tells the activity the
 * unzip step is done and, when the download fragment is showing, clears its downloading state.
 * Other actions are only logged.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid552.activities.MapActivity;

public class UnzipReceiver extends BroadcastReceiver {
    Activity activity;
    static final String TAG = "UnzipReceiver";

    public UnzipReceiver (Activity activity){
        this.activity = activity;
    }

    /**
     * Leaves activity null, so onReceive logs the action but changes nothing, since instanceof is
     * false for null.
     */
    public UnzipReceiver(){

    }
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "action = " + action );

        if
                (action.equals("com.beldario.supermap.downloadfinished")) {
            if( activity instanceof MapActivity){
                MapActivity mapActivity = ( (MapActivity) activity);

                mapActivity.onUnzipFinished();
                if(mapActivity.downloadMapFragment != null && mapActivity.downloadMapFragment.isVisible())
                mapActivity.downloadMapFragment.setDownloading(false);
            }

        }

    }
}
