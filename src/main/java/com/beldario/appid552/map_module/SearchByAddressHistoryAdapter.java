/*
 * Lists previously saved search points, each a map of string columns, as rows showing the name and
 * the distance from a location taken once from the given MyLocationManager. Each getView rebuilds
 * a lavender pressed/focused and white normal background and parses the latitude and longitude
 * strings. It then wires a click that returns the coordinates, name and stored server id to the
 * SearchActivity, zeros the saved camera preferences and finishes the activity. Nothing is written
 * to the database on a click.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Locale;

public class SearchByAddressHistoryAdapter extends BaseAdapter {
	SparseArray<HashMap<String, String>> data;
	Context context;

	TextView textView;
	TextView coordinateTextView;
	LinearLayout layout;

	Location myLocation;
	Location location;
	/**
	 * Kept as a field and assigned only when myLocation is non-null; with no fix it stays at its
	 * initial 0, so no distance text is shown.
	 */
	float distance;

	StateListDrawable states;
	ShapeDrawable pressedSd;
	ShapeDrawable focusedSd;
	ShapeDrawable normalSd;

	public SearchByAddressHistoryAdapter(Context context,
			SparseArray<HashMap<String, String>> data, MyLocationManager ml) {
		this.data = data;
		this.context = context;
		// ml must be non-null; its location is read once, so all rows measure from that single
		// fix.
		myLocation = ml.getLocation();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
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

		if (null == retval)
			retval = inflater.inflate(R.layout.search_by_address_adapter,
					parent, false);

		// StateListDrawable uses the first state set that matches, so the empty set must be added
		// last as the fallback; added earlier it would match every state and hide the lavender
		// highlight.
		states = new StateListDrawable();
		pressedSd = new ShapeDrawable(new RectShape());
		pressedSd.getPaint()
				.setColor(context.getResources().getColor(R.color.Lavender));
		states.addState(new int[] { android.R.attr.state_pressed }, pressedSd);
		focusedSd = new ShapeDrawable(new RectShape());
		focusedSd.getPaint()
				.setColor(context.getResources().getColor(R.color.Lavender));
		states.addState(new int[] { android.R.attr.state_focused }, focusedSd);
		normalSd = new ShapeDrawable(new RectShape());
		normalSd.getPaint().setColor(Color.WHITE);
		states.addState(new int[] {}, normalSd);
		retval.setBackgroundDrawable(states);

		// SparseArray.get looks up by key, not index, so this expects keys 0 to size-1; a missing
		// key gives null and the next line throws.
		final HashMap<String, String> m = this.data.get(position);

		// Double.valueOf throws NumberFormatException for non-numeric text and
		// NullPointerException when the column is absent.
		final double latitude = Double.valueOf(m.get("latitude"));
		final double longitude = Double.valueOf(m.get("longitude"));

		coordinateTextView = (TextView) retval
				.findViewById(R.id.search_by_address_adapter_coordinate);

		location = new Location("location");
		location.setLatitude(latitude);
		location.setLongitude(longitude);

		if (myLocation != null) {
			distance = location.distanceTo(myLocation);
			distance = distance / 1000.00f;
		}

		if (distance != 0.0f) {
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {
				// A local holds the miles so the distance field keeps its kilometre value; e.g.
				// 8.0 km shows as 4.97 miles.
				float miles = (float) (distance / 1.609344); // kilometers
															// to Mills
				coordinateTextView.setText(String.format("%.2f", miles) + " "
						+ context.getString(R.string.default_mills));
			} else {
				coordinateTextView.setText(String.format("%.2f", distance) + " "
						+ context.getString(R.string.default_kilometers));
			}
		}

		textView = (TextView) retval
				.findViewById(R.id.search_by_address_adapter_title);
		textView.setText(m.get("name"));

		layout = (LinearLayout) retval
				.findViewById(R.id.search_by_address_adapter_layout);

		layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.putExtra("name", m.get("name"));
				// The stored server id is passed back unchanged rather than a new one being
				// generated.
				intent.putExtra("search_server_id", m.get("server_id"));
				((SearchActivity) context)
						.setPickResult(intent);

				// The pick result is set before the camera preferences are zeroed, and finish
				// comes last.
				MyPreferencesManager mpm = new MyPreferencesManager(context);
				mpm.saveFloatPreferences("last_latitude", 0.0f);
				mpm.saveFloatPreferences("last_longitude", 0.0f);
				mpm.saveIntPreferences("last_zoom", 0);

				((SearchActivity) context).finish();
			}
		});

		return retval;
	}
}
