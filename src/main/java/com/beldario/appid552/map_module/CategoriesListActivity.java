/*
 * Lists the map categories. The categories_list layout is inflated into the drawer inherited from
 * SubActivity. Then map_id and map_name rows are read from a MapList database, sorted by name
 * ascending, and handed to a SearchPoiCategoriesAdapter on the list view.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.helper.Settings;

import java.util.HashMap;

public class CategoriesListActivity extends SubActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.categories_list, null,
				false);
		// Inserted at index 0, ahead of the drawer's other children.
		mDrawer.addView(contentView, 0);

		setCategories();

	}

	@Override
	public void setTag() {
		TAG = "CategoriesListActivity";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.categories, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	private void setCategories() {

		ListView listView = (ListView) findViewById(R.id.categories_list_listview);

		Settings settings = new Settings();
		// The database file name comes from Settings, given this context and the activity name.
		String name = settings.getDbFileName(this, "CategoriesListActivity");

		MapList mapList = new MapList(this, name);
		String[] columns = { "map_id", "map_name" };

		SparseArray<HashMap<String, String>> mapListHash = mapList.select(
                columns, "map_name ASC");

		SearchPoiCategoriesAdapter searchPoiCategoriesAdapter = new SearchPoiCategoriesAdapter(
				this, mapListHash, false);

		// The rows are already selected into mapListHash, so the database is closed before the
		// adapter is set on the list.
		mapList.closeDatabase();

		listView.setAdapter(searchPoiCategoriesAdapter);

	}

	@Override
	public void setActionBarTitle() {

	}

}
