/*
 * Checks the one-off tips. Each tip screen shows its string, closes on its button and writes 1
 * under its own preference key, and the screen that wants a tip starts it only while that key is
 * unset. showAndClose is the shared step that starts a tip, checks its text and closes it. The
 * tests read the effects through the started-activity queue and MyPreferencesManager.
 */
package com.beldario.appid552.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.map_module.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J24: the one-off tips.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {
    final Application context = RuntimeEnvironment.getApplication();
    final MyPreferencesManager preferences = new MyPreferencesManager(context);

    /**
     * Starts the tip screen the intent names, checks its text and presses its button.
     */
    void showAndClose(Class<? extends Activity> tipClass, Intent intent, int textId, int textViewId, int buttonId) {
        // setup() runs the tip through resume so its text is set before it is read.
        Activity tip = Robolectric.buildActivity(tipClass, intent).setup().get();
        assertEquals(context.getString(textId), ((TextView) tip.findViewById(textViewId)).getText().toString());
        tip.findViewById(buttonId).performClick();
        // isFinishing proves that the button closed the tip and did more than record it.
        assertTrue(tip.isFinishing());
    }

    /**
     * The search screen shows its tab tip until the tip's button is pressed once.
     */
    @Test
    public void searchTipShowsOnceAndClosesOnItsButton() {
        // The search screen needs the database in place to open.
        MapScreen.installDatabase();
        Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)).setup();
        // The first search screen starts TipTabActivity; its intent is reused so the tip is shown
        // as the app starts it.
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(TipTabActivity.class.getName(), intent.getComponent().getClassName());

        showAndClose(TipTabActivity.class, intent, R.string.tip_search, R.id.tip_three_tab_text, R.id.tip_three_tab_button);

        Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)).setup();
        // Once the button has been pressed, a second search screen starts nothing.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * Each tip the button closes records its own key, so the screen asking for it shows it no
     * more.
     */
    @Test
    public void otherTipsRecordTheirOwnKey() {
        // As ContactPageActivity starts it.
        showAndClose(TipLeftRightActivity.class, new Intent(context, TipLeftRightActivity.class).putExtra("tip_key", 0),
                R.string.tip_contact_page, R.id.tip_left_right_text, R.id.tip_left_right_button);
        // A tip_key of 0 makes the tip record tip_contact_page.
        assertEquals(1, preferences.loadIntPreferences("tip_contact_page"));

        // The same tip screen serves several keys, picked by the tip_key extra.
        showAndClose(TipRightCornerActivity.class, new Intent(context, TipRightCornerActivity.class)
                        .putExtra("tip_key", TipRightCornerActivity.GENERATE_NEW_ROUTE),
                R.string.generate_new_route, R.id.tip_right_coner_text, R.id.tip_right_coner_button);
        assertEquals(1, preferences.loadIntPreferences("tip_routes_key_generate"));
        // Only the key passed is recorded; the add-point key of the same screen stays 0.
        assertEquals(0, preferences.loadIntPreferences("tip_routes_key_add_point"));
    }
}
