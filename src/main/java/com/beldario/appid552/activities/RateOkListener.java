package com.beldario.appid552.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class RateOkListener implements DialogInterface.OnClickListener {
    final SubActivity activity;

    RateOkListener(SubActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendEvent("rate it", "ok click", "loads");
        // The flag is saved before the store is opened, so it persists even when no store app is
        // found.
        activity.isNeedAskRateApp = 1;
        activity.myPreferencesManager.saveIntPreferences("is_need_ask_rate_app", activity.isNeedAskRateApp);
        String PackageName = activity.getApplicationContext().getPackageName();
        String url = "market://details?id=" + PackageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(activity.getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
        }
    }
}
