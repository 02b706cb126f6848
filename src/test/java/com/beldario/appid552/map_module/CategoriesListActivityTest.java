/*
 * Robolectric test of CategoriesListActivity on the installed city database. It checks the number
 * of categories and the title of the second row. It then clicks that row and checks that
 * GetDirectionsActivity starts with that category's map_id and map_name.
 */
package com.beldario.appid552.map_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J25: the category list.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesListActivityTest {
    final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheCitysCategoriesAndOpensOneOnTheMap() {
        // The categories are read from the city database, so it must be installed before the
        // activity is built.
        MapScreen.installDatabase();
        // As IntentChooser opens it for the left menu's and the pop-up's "categories".
        CategoriesListActivity activity = Robolectric.buildActivity(CategoriesListActivity.class,
                new Intent().setClassName(context, CategoriesListActivity.class.getName())).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.categories_list_listview);

        assertEquals(9, list.getAdapter().getCount());
        // getChildAt returns a row only because setup has laid the list out. Index 1 is the second
        // visible row.
        TextView second = (TextView) list.getChildAt(1).findViewById(R.id.search_poi_categories_item_title);
        assertEquals("Churches", second.getText().toString());
        list.getChildAt(1).performClick();

        Intent map = shadowOf(context).getNextStartedActivity();
        assertEquals(GetDirectionsActivity.class.getName(), map.getComponent().getClassName());
        // The clicked category reaches GetDirectionsActivity as map_id 12 and map_name Churches.
        assertEquals("12", map.getStringExtra("map_id"));
        assertEquals("Churches", map.getStringExtra("map_name"));
    }
}
