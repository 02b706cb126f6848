/*
 * Activity that closes itself at once in onCreate, so it never shows anything.
 */
package com.beldario.appid552.helper;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
