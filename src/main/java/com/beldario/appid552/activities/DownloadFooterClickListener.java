/*
 * Replaces the map screen with the start screen: the extra flag asks the start screen to bring the
 * map back, and finishing this screen means the next map screen is created anew once the database
 * is installed.
 */
package com.beldario.appid552.activities;

import android.content.Intent;
import android.view.View;

import com.beldario.appid552.start.StartActivity;

/**
 * The list's footer when the places database is missing: the start screen downloads and installs
 * it, then opens the map again.
 */
class DownloadFooterClickListener implements View.OnClickListener {
    final EasyMapActivity activity;

    DownloadFooterClickListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        activity.startActivity(intent);
        activity.finish();
    }
}
