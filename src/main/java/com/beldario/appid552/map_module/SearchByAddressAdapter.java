/*
 * Lists address search results as rows that show the address and, when a current fix is known, the
 * distance to it in miles or kilometres depending on the device country. The constructor reads the
 * device location once, and each getView binds the AddressItem at that position in the shared
 * list. Tapping a row stores the address as a user point in the user table under a random server
 * id and zeros the saved camera preferences. It then hands the coordinates, address and id to the
 * hosting SearchActivity as its pick result and finishes it, so the context must be a
 * SearchActivity.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.map_module.search.AddressItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class SearchByAddressAdapter extends BaseAdapter {
	ArrayList<AddressItem> addressItems;
	Context context;
	String searchQuery;
	String masterType;

	TextView textView;
	TextView coordinates;
	LinearLayout layout;

	Location myLocation;
	Location location;

	/**
	 * The location is read once here from a MyLocationManager built with a null second argument,
	 * so every row measures from the fix taken at construction even if the device moves later.
	 */
	public SearchByAddressAdapter(Context context,
			ArrayList<AddressItem> addressItems, String sq, String masterType,
			MyLocationManager ml) {
		this.addressItems = addressItems;
		this.context = context;
		searchQuery = sq;
		this.masterType = masterType;

		MyLocationManager lm = new MyLocationManager(this.context, null);
		myLocation = lm.getLocation();
	}

	@Override
	public int getCount() {
		return addressItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem or getItemId; getView reads addressItems directly
		// by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View retval = convertView;

		// A recycled row is reused as is; only a null convertView inflates a new row, which gets
		// the parent's layout params but is not attached to it.
		if (null == retval)
			retval = inflater.inflate(R.layout.search_by_address_adapter,
					parent, false);

		final AddressItem addressItem = this.addressItems.get(position);
		// Stays 0 when there is no fix, and that zero later skips the distance text.
		float distance = 0.0f;

		location = new Location("location");
		location.setLatitude(addressItem.getLatitude());
		location.setLongitude(addressItem.getLongitude());

		if (myLocation != null) {
			distance = location.distanceTo(myLocation);
			// distanceTo gives metres, so dividing by 1000 gives kilometres, e.g. 2500 m becomes
			// 2.5.
			distance = distance / 1000.00f;
		}

		textView = (TextView) retval
				.findViewById(R.id.search_by_address_adapter_title);
		textView.setText(addressItem.getAddress());

		coordinates = (TextView) retval
				.findViewById(R.id.search_by_address_adapter_coordinate);

		// A zero distance, from a missing fix or a point exactly at the current location, leaves
		// the coordinate text unset.
		if (distance != 0.0f) {
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {
				// For example 2.5 km / 1.609344 is about 1.55, formatted with two decimals in the
				// default locale.
				distance = (float) (distance / 1.609344); // kilometers to Mills
				coordinates.setText(String.format("%.2f", distance) + " "
						+ context.getString(R.string.default_mills));
			} else {
				coordinates.setText(String.format("%.2f", distance) + " "
						+ context.getString(R.string.default_kilometers));
			}
		}

		layout = (LinearLayout) retval
				.findViewById(R.id.search_by_address_adapter_layout);

		layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DbManager userTable = new UserTable(context);

				ContentValues cv = new ContentValues();
				Random generator = new Random();
				// nextInt can return any int, negative included; the same value goes into the
				// stored row and the result intent so both refer to one point.
				int serverId = generator.nextInt();

				cv.put("server_id", serverId);
				// The name column holds the typed query, while the resolved address goes into the
				// address column.
				cv.put("name", searchQuery); // search query
				cv.put("country", "");
				cv.put("city", "");
				cv.put("address", addressItem.getAddress());
				cv.put("icon_url", "");
				cv.put("latitude", addressItem.getLatitude());
				cv.put("longitude", addressItem.getLongitude());
				cv.put("more_info_url", "");
				cv.put("favorite", 0);
				cv.put("user_point", 1);
				cv.put("description", "");

				userTable.insert(cv);
				// The database is closed right after the single insert, before the activity is
				// finished.
				userTable.closeDatabase();

				MyPreferencesManager mpm = new MyPreferencesManager(context);
				// The stored last camera position and zoom are overwritten with zeros before the
				// result is returned.
				mpm.saveFloatPreferences("last_latitude", 0.0f);
				mpm.saveFloatPreferences("last_longitude", 0.0f);
				mpm.saveIntPreferences("last_zoom", 0);

				Intent intent = new Intent();
				intent.putExtra("latitude", addressItem.getLatitude());
				intent.putExtra("longitude", addressItem.getLongitude());
				intent.putExtra("name", addressItem.getAddress());
				// The id is sent as a String, matching the string server_id that the history
				// adapter passes on.
				intent.putExtra("search_server_id", String.valueOf(serverId));
				((SearchActivity) context).setPickResult(intent);
				((SearchActivity) context).finish();
			}
		});

		return retval;
	}
}
