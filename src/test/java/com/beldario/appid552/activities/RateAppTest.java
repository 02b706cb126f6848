/*
 * Tests the rating prompt through two preferences: a counter under "rate_app_starts" that each
 * test seeds, and the "is_need_ask_rate_app" flag that the dialog's buttons write. Every step
 * opens the map settings screen through openScreen, which returns that opening's dialog and then
 * clears the dialog shadow and the started-activity queue. Because of that clearing, each call
 * sees only its own screen's effects.
 */
package com.beldario.appid552.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.map_module.MapSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J23: every tenth screen asks for a rating until the user agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    final Application context = RuntimeEnvironment.getApplication();
    final MyPreferencesManager preferences = new MyPreferencesManager(context);

    /**
     * Opens a screen (the map settings, as the left menu opens it) and returns the rate dialog it
     * shows, or null.
     */
    AlertDialog openScreen() {
        // setup() drives the screen through create, start and resume, so whatever it does on
        // opening has run before the dialog is read.
        Robolectric.buildActivity(MapSettingsActivity.class, new Intent(context, MapSettingsActivity.class)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting and clearing here keeps a later call from returning this screen's dialog or
        // seeing its started activities; without it a null result could not be asserted.
        ShadowAlertDialog.reset();
        shadowOf(context).clearNextStartedActivities();
        return dialog;
    }

    @Test
    public void okOnTheTenthScreenOpensTheStoreAndStopsTheQuestion() {
        // Seeded at 8, the first opening shows nothing and the second, the tenth, asks.
        preferences.saveIntPreferences("rate_app_starts", 8);
        assertNull(openScreen());
        AlertDialog dialog = openScreen();
        assertEquals(context.getString(R.string.rate_app), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work before the flag and the started
        // activity are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, preferences.loadIntPreferences("is_need_ask_rate_app"));
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.beldario.appid552", store.getDataString());
        // At 19 the next opening is the twentieth, where the question would come back had the
        // positive button not switched it off.
        preferences.saveIntPreferences("rate_app_starts", 19);
        assertNull(openScreen());
    }

    @Test
    public void cancelKeepsAskingEveryTenthScreen() {
        // Seeded at 9, so the very first opening is the tenth and asks.
        preferences.saveIntPreferences("rate_app_starts", 9);
        AlertDialog dialog = openScreen();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel leaves the flag at 0 and starts nothing, and the twentieth opening asks again.
        assertEquals(0, preferences.loadIntPreferences("is_need_ask_rate_app"));
        assertNull(shadowOf(context).getNextStartedActivity());
        preferences.saveIntPreferences("rate_app_starts", 19);
        assertEquals(context.getString(R.string.rate_app), shadowOf(openScreen()).getMessage().toString());
    }
}
