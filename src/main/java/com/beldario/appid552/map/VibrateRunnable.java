/*
 * Starts the vibrate animation from resources on the activity's vibrating view, if that view
 * exists. RelationHideRunnable clears the animation on that same view.
 */
package com.beldario.appid552.map;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.beldario.appid552.R;

class VibrateRunnable implements Runnable {
    final MapOsmFragment fragment;

    VibrateRunnable(MapOsmFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.activity.vibratingView != null) {
            Animation animation = AnimationUtils.loadAnimation(fragment.activity, R.anim.vibrate);
            fragment.activity.vibratingView.setAnimation(animation);
        }
    }
}
