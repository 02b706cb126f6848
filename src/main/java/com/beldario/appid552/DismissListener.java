/*
 * Negative-button handler for the update dialog that adds no action of its own; the dialog closes
 * itself after the press.
 */
package com.beldario.appid552;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    DismissListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
