/*
 * Handles the update dialog's download button: records the offered account version in preferences,
 * then opens the update link in whatever app handles it.
 */
package com.beldario.appid552;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class UpdateClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    final String updateUrl;
    final int accountVersion;

    UpdateClickListener(MainActivity mainActivity, int accountVersion, String updateUrl) {
        this.mainActivity = mainActivity;
        this.accountVersion = accountVersion;
        this.updateUrl = updateUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saved before the launch, so the version is stored even when no app can open the link.
        mainActivity.myPreferencesManager.saveIntPreferences("account_version", accountVersion);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(updateUrl));
        try {
            mainActivity.startActivity(i);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(mainActivity.getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
        }
    }
}
