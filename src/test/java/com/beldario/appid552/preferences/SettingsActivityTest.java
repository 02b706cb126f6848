/*
 * Robolectric checks of SettingsActivity that build the activity with setup() and then read its
 * views, its AlertDialogs, the stored preferences and the intents it starts. The first test works
 * through the screen in a fixed order. It reads the map choices back through a second activity and
 * takes started intents from the shadow's queue one at a time. The default zone is held at UTC for
 * each test so that date strings compare equal on any machine.
 */
package com.beldario.appid552.preferences;

import static com.beldario.appid552.preferences.OfflineMapDownloadTest.storeConfig;
import static com.beldario.appid552.preferences.OfflineMapDownloadTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.invitation.NotificationSettingsActivity;
import com.beldario.appid552.start.MainStart;
import com.beldario.appid552.start.StartActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J17: Settings shows the versions and sizes, keeps the online map choices, and leads to the
 * database update, the invitation settings and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        // The dialogs' formatted dates, such as "January 01 2016", depend on the default zone, so
        // the expected strings only hold with the zone fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The expected size text is built from the asset's byte length in the source tree (relative to
     * the working directory), divided by 1024 × 1024 in float and shown with at most two decimals
     * and no trailing zeros. For example, 1,572,864 bytes gives "1.5" and 3,145,728 gives "3". A
     * missing file has length 0 and gives "0".
     */
    static String megabytes(String asset) {
        return new DecimalFormat("#.##").format(new File("src/main/assets", asset).length() / (1024f * 1024f));
    }

    static String dialogText(SettingsActivity activity, int id) {
        // The click must show its dialog at once, because the text is read from whichever dialog
        // was shown last. A click that shows none would return an earlier dialog's text.
        activity.findViewById(id).performClick();
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsVersionsAndSizesKeepsChoicesAndLeadsOn() throws Exception {
        storeConfig();
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The device side reads Unknown because this test stores no device build date, unlike the
        // next test.
        assertEquals("Map version (Device): Unknown\nMap version (Server): January 01 2016", dialogText(activity, R.id.settings_offline_map_info));
        assertEquals("DB version (Device): Unknown\nDB version (Server): January 01 2016", dialogText(activity, R.id.settings_db_info));
        assertEquals(text(R.string.map_type_map_size) + ": " + megabytes("offlineMap552-v3.zip") + " Mb",
                ((TextView) activity.findViewById(R.id.setting_vector_map_size)).getText().toString());
        assertEquals(text(R.string.size_of_database) + ": " + megabytes("en/main.sqlite") + " Mb",
                ((TextView) activity.findViewById(R.id.settings_db_build_size)).getText().toString());
        assertTrue(((FrameLayout) activity.findViewById(R.id.settings_ads_container)).getChildCount() > 0);

        // This picks the third entry of the map type dialog and toggles traffic on the first
        // activity. The second activity built below must show both choices, which proves they were
        // stored and not only displayed.
        activity.findViewById(R.id.settings_map_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((CheckBox) activity.findViewById(R.id.settings_online_traffic)).performClick();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(text(R.string.map_type_satellite), ((TextView) again.findViewById(R.id.settings_map_type_tip)).getText().toString());
        assertEquals(2, ((Spinner) again.findViewById(R.id.settings_online_type)).getSelectedItemPosition());
        assertEquals(text(R.string.on), ((TextView) again.findViewById(R.id.settings_map_traffic_tip)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.settings_online_traffic)).isChecked());

        activity.findViewById(R.id.settings_notifications).performClick();
        // getNextStartedActivity removes the intent it returns, so taking the notification intent
        // here leaves the StartActivity intent as the next one for the check after the update
        // click.
        Intent invitation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), invitation.getComponent().getClassName());
        assertTrue(invitation.getBooleanExtra("from_settings", false));

        activity.findViewById(R.id.settings_update_db).performClick();
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        assertEquals(1, preferences.loadIntPreferences("is_db_need_update"));
        assertEquals("", preferences.loadStringPreferences("sqlite_hash_552"));
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUpdateOfferIsHiddenWhileTheDeviceHasTheServersDatabase() throws Exception {
        storeConfig();
        // It is saved before the activity is built so that it is in place when the activity sets
        // up its views. By the test's name, this value is the server's build date.
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveStringPreferences("db_build_date_device", "1451606400");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.settings_db_build_alert).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_update_db).getVisibility());
    }

    @Test
    public void fromTheUpdateNotificationTheLastButtonOpensTheMapElseItCloses() {
        Intent fromService = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("is_from_service", true);
        SettingsActivity opened = Robolectric.buildActivity(SettingsActivity.class, fromService).setup().get();
        TextView button = opened.findViewById(R.id.settings_open_close);
        assertEquals(text(R.string.open_map), button.getText().toString());
        button.performClick();
        assertEquals(MainStart.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity plain = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        plain.findViewById(R.id.settings_open_close).performClick();
        // isFinishing is true once finish() has been called, so this shows that the click closed
        // the activity.
        assertTrue(plain.isFinishing());
    }
}
