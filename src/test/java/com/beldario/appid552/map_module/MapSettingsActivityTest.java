/*
 * Robolectric tests of the map type row in MapSettingsActivity. The row shows raster or vector
 * from two int preferences: map_setting_type_user holds the user's choice, and
 * map_setting_type_server is used while the user has not chosen. open builds the activity and
 * returns its list, and subtitle reads the first row's subtitle. Preferences must be saved before
 * open, because the row is filled when the activity is set up.
 */
package com.beldario.appid552.map_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J17: the map settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsActivityTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context the activity uses, so values saved here are what the
     * activity reads.
     */
    final MyPreferencesManager preferences = new MyPreferencesManager(context);

    ListView open() {
        MapSettingsActivity activity = Robolectric.buildActivity(MapSettingsActivity.class,
                new Intent().setClassName(context, MapSettingsActivity.class.getName())).setup().get();
        return (ListView) activity.findViewById(R.id.map_settings_lv);
    }

    static String subtitle(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.map_settings_item_subtitle)).getText().toString();
    }

    @Test
    public void choosingRasterSavesItAndShowsIt() {
        // A user value of 2 shows vector.
        preferences.saveIntPreferences("map_setting_type_user", 2);
        ListView list = open();
        assertEquals(context.getString(R.string.map_settings_type_vector), subtitle(list));

        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the chooser dialog is raster.
        assertEquals(context.getString(R.string.map_settings_type_raster), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the positive button posted before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing item 0 saves the user type as 1.
        assertEquals(1, preferences.loadIntPreferences("map_setting_type_user"));
        // A new layout pass makes the list rebuild its rows, so the subtitle shows the value just
        // saved.
        list.layout(0, 0, list.getWidth(), list.getHeight());
        assertEquals(context.getString(R.string.map_settings_type_raster), subtitle(list));
    }

    /**
     * Until the user chooses, the type the server sets is shown: 0 raster, otherwise vector.
     */
    @Test
    public void withoutAChoiceTheServersTypeIsShown() {
        // With nothing saved, the server type counts as 0 and is shown as raster.
        assertEquals(context.getString(R.string.map_settings_type_raster), subtitle(open()));

        preferences.saveIntPreferences("map_setting_type_server", 2);
        assertEquals(context.getString(R.string.map_settings_type_vector), subtitle(open()));
    }
}
