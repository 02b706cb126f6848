/*
 * Robolectric tests of NotificationSettingsActivity, checked through the preferences that
 * MyPreferencesManager reads and writes. The first test ticks two category boxes and presses next.
 * It then checks the saved boolean keys, the invitation_switch flag, exactly one alarm scheduled
 * with AlarmManager, and the start of GetDirectionsActivity with map_trigger online_map. The
 * second test presets is_invitation_set, so a plain start forwards to the map and finishes at
 * once. A start with from_settings instead shows the saved choices and closes without starting
 * anything.
 */
package com.beldario.appid552.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J18: the invitation settings save the chosen categories, arm the reminder and go on to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    /**
     * Robolectric resets application state between tests, so preferences saved in one test do not
     * leak into the other.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savesTheChosenCategoriesArmsTheReminderAndOpensTheMap() {
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        // invitation_events is left unticked on purpose, so the test can check that an unticked
        // box is saved as false.
        activity.findViewById(R.id.invitation_cars).performClick();
        activity.findViewById(R.id.invitation_food).performClick();
        activity.findViewById(R.id.invitation_next_button).performClick();

        MyPreferencesManager preferences = new MyPreferencesManager(app);
        assertTrue(preferences.loadBooleanPreferences("invitation_cars"));
        assertTrue(preferences.loadBooleanPreferences("invitation_food"));
        assertFalse(preferences.loadBooleanPreferences("invitation_events"));
        assertTrue(preferences.loadBooleanPreferences("invitation_switch"));
        // Exactly one scheduled alarm shows that pressing next arms the reminder once and not per
        // category.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetDirectionsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("online_map", map.getStringExtra("map_trigger"));
    }

    @Test
    public void onceSetItGoesStraightToTheMapButFromSettingsShowsTheChoicesAndReturns() {
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        // Both keys must be saved before the activity is built, because the decision to skip to
        // the map is made during setup.
        preferences.saveBooleanPreferences("invitation_cars", true);
        preferences.saveBooleanPreferences("is_invitation_set", true);

        NotificationSettingsActivity started = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        assertEquals(GetDirectionsActivity.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
        assertTrue(started.isFinishing());

        Intent fromSettings = new Intent(app, NotificationSettingsActivity.class).putExtra("from_settings", true);
        NotificationSettingsActivity opened = Robolectric.buildActivity(NotificationSettingsActivity.class, fromSettings).setup().get();
        assertTrue(((CheckBox) opened.findViewById(R.id.invitation_cars)).isChecked());
        opened.findViewById(R.id.invitation_next_button).performClick();
        assertTrue(opened.isFinishing());
        // Coming from settings, next only finishes the screen, so no intent may have been recorded
        // and getNextStartedActivity returns null.
        assertNull(shadowOf(opened).getNextStartedActivity());
    }
}
