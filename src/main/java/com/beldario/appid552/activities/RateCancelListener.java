/*
 * Handles the cancel button of the rate-the-app dialog; its only effect is a "rate it"
 * cancel-click analytics event sent through the activity.
 */
package com.beldario.appid552.activities;

import android.content.DialogInterface;

class RateCancelListener implements DialogInterface.OnClickListener {
    final SubActivity activity;

    RateCancelListener(SubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendEvent("rate it", "cancel click", "loads");
    }
}
