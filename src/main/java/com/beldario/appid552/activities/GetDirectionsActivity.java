/*
 * Side-drawer panel for building a route between a start point and an end point, on top of the map
 * activity it extends. Each point can come from the device location, a search screen or the
 * favorites list. Search and favorite picks return through onActivityResult, are saved to
 * preferences and shown on the from and to buttons, and onCreate reads the saved pair back so the
 * last points survive a restart. The generate button first asks the purchase gate whether to offer
 * a purchase, then checks that both points are set, and finally passes the coordinates and the car
 * or foot mode to drawRoute and closes the drawer. A zero latitude or longitude is treated
 * throughout as no point chosen.
 */
package com.beldario.appid552.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.billing.BillingActivity;
import com.beldario.appid552.billing.OfflineMapHelper;
import com.beldario.appid552.map_module.FavoriteListActivity;
import com.beldario.appid552.map_module.SearchActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The chosen points live in the coordinate and name fields below, and the buttons only display
 * them. A change must therefore go through the fields or the setters for generateRoute to see it.
 */
public class GetDirectionsActivity extends InfoWindowActivity implements
		InfoWindowController {

	private static String TAG = GetDirectionsActivity.class.getSimpleName();
	
	Button fromButton;
	Button toButton;
	Button generateButton;
	AlertDialog pickerDialog;
	/**
	 * Asked by generateRoute whether to show the purchase dialog instead of routing.
	 */
	OfflineMapHelper purchaseGate;
	
	/**
	 * Zero in any of these four fields means the point is unset. generateRoute refuses to route,
	 * and the restore methods skip a saved zero, so a point lying exactly on the equator or the
	 * prime meridian is handled the same way.
	 */
	double fromLatitude = 0.;
	double fromLongitude = 0.;
	double toLatitude = 0.;
	double toLongitude = 0.;
	
	/**
	 * An empty name means the point has no name, and setFromName and setToName then show the
	 * coordinates instead.
	 */
	String fromName = "";
	String toName = "";

	/**
	 * Wires the to button, which opens the end-point picker.
	 */
	private void bindToButton() {
		toButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showToPicker();
			}
		});
	}

	/**
	 * Wires the from button, which opens the start-point picker.
	 */
	private void bindFromButton() {
		fromButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFromPicker();
			}
		});
	}
	
	private void bindGenerateButton() {
		generateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				generateRoute();
			}
		});
	}
	
	/**
	 * Restores the start point only when the saved name and both coordinates are all set, so a
	 * half-saved entry leaves the fields at zero. The coordinates are stored as floats, so
	 * restored values keep only float precision of about seven significant digits.
	 */
	private void restoreFromPreferences() {
		String fromNameSaved = myPreferencesManager.loadStringPreferences(
				"routing_from_name_mem");
		float fromLatitudeSaved = myPreferencesManager.loadFloatPreferences(
				"routing_from_latitude_mem");
		float fromLongitudeSaved = myPreferencesManager.loadFloatPreferences(
				"routing_from_longitude_mem");

		if (!fromNameSaved.isEmpty()
				&& fromLatitudeSaved != 0.
				&& fromLongitudeSaved != 0.) {
			setFromName(fromNameSaved);
			setFromCoordinates(fromLatitudeSaved, fromLongitudeSaved);
		}
	}
	
	/**
	 * Follows the same rule as restoreFromPreferences for the end point, with an added null check
	 * on the saved name.
	 */
	private void restoreToPreferences() {
		String toNameSaved = myPreferencesManager.loadStringPreferences(
				"routing_to_name_mem");
		float toLatitudeSaved = myPreferencesManager.loadFloatPreferences(
				"routing_to_latitude_mem");
		float toLongitudeSaved = myPreferencesManager.loadFloatPreferences(
				"routing_to_longitude_mem");

		if (toNameSaved != null && !toNameSaved.isEmpty()
				&& toLatitudeSaved != 0.
				&& toLongitudeSaved != 0.) {
			setToName(toNameSaved);
			setToCoordinates(toLatitudeSaved, toLongitudeSaved);
		}
	}

	/**
	 * Runs when the generate button is tapped. If the purchase gate asks for the offline alert,
	 * only a buy-or-cancel dialog appears and no route is drawn. Otherwise the start point is
	 * checked before the end point, so when both are missing only the start-field warning shows.
	 */
	final void generateRoute() {
		if (purchaseGate.shouldShowOfflineAlert(this, myPreferencesManager)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					GetDirectionsActivity.this);
			// The dialog is not cancelable, so it closes only through buy or cancel.
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.click_buy));
			builder.setPositiveButton(getString(R.string.buy),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Stops tracking the dialog and starts the purchase, as the pop-up's
							// buy row does.
							dialogTracker.setTracking(false);
							startActivity(new Intent(GetDirectionsActivity.this, BillingActivity.class).putExtra("from", "routing"));
						}
					});
			builder.setNegativeButton(getString(R.string.default_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// cancel
						}
					});
			// The shown dialog goes to dialogTracker, and the buy handler turns tracking off
			// before opening the billing screen.
			dialogTracker.track(builder.show());
		} else {
			if (fromLatitude == 0. || fromLongitude == 0.) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						GetDirectionsActivity.this);
				// The message quotes the field label and appends the required-field text.
				builder.setMessage("\""
						+ getString(R.string.routing_from)
						+ "\" - "
						+ getString(R.string.field_is_required));
				builder.setPositiveButton(getString(R.string.default_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// ok
							}
						});
				builder.show();
			} else if (toLatitude == 0. || toLongitude == 0.) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						GetDirectionsActivity.this);
				builder.setMessage("\""
						+ getString(R.string.routing_to)
						+ "\" - "
						+ getString(R.string.field_is_required));
				builder.setPositiveButton(getString(R.string.default_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// ok
							}
						});
				builder.show();
			} else {
					Intent i = new Intent();
					i.putExtra("startLat", fromLatitude);
					i.putExtra("startLng", fromLongitude);
					i.putExtra("endLat", toLatitude);
					i.putExtra("endLng", toLongitude);
					i.putExtra("startName", fromName);
					i.putExtra("endName", toName);
					
					// carMode is switched by selectCarMode and selectFootMode.
					String stype = "car";
					if (carMode) {
						Log.d("EasyMapActivity", "car");
						stype = "car";
						sendEvent("routing", "generate", "car");
					} else {
						Log.d("EasyMapActivity", "foot");
						stype = "foot";
						sendEvent("routing", "generate", "foot");
					}
					
					i.putExtra("routingType", stype);
					
					// Draws with the mode chosen above. onCreate calls selectCarMode, so car stays
					// the mode until the walk image is tapped.
					drawRoute(stype, fromLatitude, fromLongitude,
							toLatitude, toLongitude);
					
					// Closes the right-hand drawer that onCreate filled with this panel.
					mDrawer.closeDrawer(Gravity.RIGHT);
			}
		}
	}

	/**
	 * Offers three choices by index: 0 is my location, 1 is search and 2 is favorite. Search and
	 * favorite open another screen with request code 464, and the pick arrives later in
	 * onActivityResult, while my location is applied at once. The value -1 preselects no item.
	 */
	final void showFromPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				GetDirectionsActivity.this);
		builder.setSingleChoiceItems(new String[] {
				getString(R.string.routing_my_location),
				getString(R.string.default_search),
				getString(R.string.default_favorite) }, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendEvent("routing", "start point", "loads");
						if (which == 1) {
							sendEvent("routing", "start point", "by search");
							Intent i = new Intent(GetDirectionsActivity.this,
									SearchActivity.class);
							i.putExtra("master_type", "routing");
							startActivityForResult(i, 464);
						} else if (which == 0) {
							sendEvent("routing", "start point", "my location");
							// A location outside the stored map borders is replaced by the map
							// center from preferences, and a toast says so. Unlike search and
							// favorite picks, this choice is not written to preferences, so it is
							// not restored on the next start.
							Location myLoc = myLocation.getLocation();
							if (myLoc != null){
							if (!isInsideMapBorders(myLoc)){
								fromLatitude = getCenterLatitude();
								fromLongitude = getCenterLongitude();
								Toast.makeText(
										GetDirectionsActivity.this,
										getString(R.string.location_outside_the_map),
										Toast.LENGTH_LONG).show();
							}else{
								
								fromLatitude = myLoc.getLatitude(); 
								fromLongitude = myLoc.getLongitude();
								
							}
							
								// Shows the coordinates at four decimals, for example 52.123456
								// becomes 52.1235. A name picked before no longer fits them.
								fromName = "";
								fromButton.setText(String.format("%s, %s",
										roundToScale(fromLatitude, 4),
										roundToScale(fromLongitude, 4)));
							} else {
								sendEvent("routing", "start point",
										"my location not found");
								Toast.makeText(
										GetDirectionsActivity.this,
										getString(R.string.map_my_position_not_found),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							sendEvent("routing", "start point", "favorite");
							Intent i = new Intent(GetDirectionsActivity.this,
									FavoriteListActivity.class);
							startActivityForResult(i, 464);
						}
						// Closes the picker after any choice. pickerDialog is assigned from
						// builder.show(), so it is already set by the time an item can be tapped.
						if (pickerDialog != null) {
							pickerDialog.dismiss();
						}
					}
				});
		pickerDialog = builder.show();
	}

	/**
	 * Mirrors showFromPicker for the end point. It uses request code 741 so that onActivityResult
	 * can tell the two pickers' results apart.
	 */
	final void showToPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				GetDirectionsActivity.this);
		builder.setSingleChoiceItems(new String[] {
				getString(R.string.routing_my_location),
				getString(R.string.default_search),
				getString(R.string.default_favorite) }, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendEvent("routing", "end point", "loads");
						if (which == 1) {
							sendEvent("routing", "end point", "by search");
							Intent i = new Intent(GetDirectionsActivity.this,
									SearchActivity.class);
							i.putExtra("master_type", "routing");
							startActivityForResult(i, 741);
						} else if (which == 0) {
							sendEvent("routing", "end point", "my location");
							Location myLoc = myLocation.getLocation();
							if (myLoc != null) {
								if (!isInsideMapBorders(myLoc)){
									toLatitude = getCenterLatitude();
									toLongitude = getCenterLongitude();
									Toast.makeText(
											GetDirectionsActivity.this,
											getString(R.string.location_outside_the_map),
											Toast.LENGTH_LONG).show();
								}else{
									toLatitude = myLoc.getLatitude();
									toLongitude = myLoc
											.getLongitude();
								}

								// Clears any earlier name so the button shows the new coordinates,
								// rounded to four decimals.
								toName = "";
								toButton.setText(String.format("%s, %s",
										roundToScale(toLatitude, 4),
										roundToScale(toLongitude, 4)));
							} else {
								sendEvent("routing", "end point",
										"my location not found");
								Toast.makeText(
										GetDirectionsActivity.this,
										getString(R.string.map_my_position_not_found),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							sendEvent("routing", "end point", "favorite");
							Intent i = new Intent(GetDirectionsActivity.this,
									FavoriteListActivity.class);
							startActivityForResult(i, 741);
						}
						if (pickerDialog != null) {
							pickerDialog.dismiss();
						}
					}
				});
		pickerDialog = builder.show();
	}

	/**
	 * Rounds half up at the given number of decimals. Going through Double.toString makes it round
	 * the decimal text rather than the binary double, so 52.12345 at scale 4 gives 52.1235. The
	 * result is narrowed to float.
	 */
	private float roundToScale(double value, int scale) {
		return new BigDecimal(Double.toString(value)).setScale(scale,
				BigDecimal.ROUND_HALF_UP).floatValue();
	}

	public void setFromCoordinates(double latitude, double longitude) {
		fromLatitude = latitude;
		fromLongitude = longitude;
	}

	/**
	 * Saves the start point under the keys that restoreFromPreferences reads, then updates the
	 * fields and the button. The coordinates must be set before the name, because setFromName
	 * falls back to showing the coordinates when the name is null or empty.
	 */
	public void saveFrom(double latitudeSaved, double longitudeSaved,
			String name) {

		myPreferencesManager.saveFloatPreferences(
				"routing_from_latitude_mem",
				(float) latitudeSaved);
		
		myPreferencesManager.saveFloatPreferences(
				"routing_from_longitude_mem",
				(float) longitudeSaved);
		
		myPreferencesManager.saveStringPreferences(
				"routing_from_name_mem",
				name);
		
		setFromCoordinates(latitudeSaved, longitudeSaved);
		setFromName(name);
	}
	
	public void setCarMode(boolean drawRouteForCar){
		this.carMode = drawRouteForCar;
	}
	
	// true when the location lies inside the stored map borders
	public boolean isInsideMapBorders(Location locDb) {
		
		double rightDb= 0;
		double leftDb= 0;
		double topDb= 0;
		double bottomDb= 0;
		
		String rightString = "";
		String leftString = "";
		String topString = "";
		String bottomString = "";
		
		boolean result = false;
		
		// A null location counts as outside. Each border is read from preferences as a string, and
		// a missing, empty or unparsable value becomes 0.
		if (locDb != null) {

			leftString = myPreferencesManager.loadStringPreferences("map_border_left");
			bottomString = myPreferencesManager.loadStringPreferences("map_border_bottom");
			rightString = myPreferencesManager.loadStringPreferences("map_border_right");
			topString = myPreferencesManager.loadStringPreferences("map_border_top");
			
			// left
			if (leftString != null && !leftString.equals("")) {
				try {
					leftDb = Double.parseDouble(leftString);
				} catch (NumberFormatException e) {
					leftDb = 0;
				}
			}
			// bottom
			if (bottomString != null && !bottomString.equals("")) {
				try {
					bottomDb = Double.parseDouble(bottomString);
				} catch (NumberFormatException e) {
					bottomDb = 0;
				}
			}
			// right
			if (rightString != null && !rightString.equals("")) {
				try {
					rightDb = Double.parseDouble(rightString);
				} catch (NumberFormatException e) {
					rightDb = 0;
				}
			}
			// top
			if (topString != null && !topString.equals("")) {
				try {
					topDb = Double.parseDouble(topString);
				} catch (NumberFormatException e) {
					topDb = 0;
				}
			}
			
						// Both tests are strict, so a point exactly on a border counts as outside.
						// With left 10, right 20, bottom 40 and top 50, a location at longitude 15
						// and latitude 45 is inside, but one at longitude 20 is not. When all
						// borders are 0, no location is inside.
						if ((leftDb < locDb.getLongitude()) && (locDb.getLongitude() < rightDb)) {
							// right and left
							if ((locDb.getLatitude() > bottomDb) && (locDb.getLatitude() < topDb)) {
								result = true;
							}else{
								result = false;
							}
						}else{
							result = false;
						}
		}
			return result;

		}
	
	public void setToCoordinates(double latitude, double longitude) {
		toLatitude = latitude;
		toLongitude = longitude;
	}

	/**
	 * Works like saveFrom, for the end point and its keys.
	 */
	public void saveTo(double latitudeSaved, double longitudeSaved, String name) {
		
		myPreferencesManager.saveFloatPreferences(
				"routing_to_latitude_mem",
				(float) latitudeSaved);
		
		myPreferencesManager.saveFloatPreferences(
				"routing_to_longitude_mem",
				(float) longitudeSaved);
		
		myPreferencesManager.saveStringPreferences(
				"routing_to_name_mem",
				name);
		
		setToCoordinates(latitudeSaved, longitudeSaved);
		setToName(name);
	}

	/**
	 * A null or empty name keeps the previous fromName and shows the current coordinates at four
	 * decimals, for example "52.1235, 13.4051".
	 */
	public void setFromName(String str) {
		if (str != null && !str.equals("")) {
			fromName = str;
			fromButton.setText(str);
		} else {
			fromButton
					.setText(String.format("%s, %s",
							roundToScale(fromLatitude, 4),
							roundToScale(fromLongitude, 4)));
		}
	}

	/**
	 * Applies the same display rule as setFromName to the end point.
	 */
	public void setToName(String str) {
		if (str != null && !str.equals("")) {
			toName = str;
			toButton.setText(str);
		} else {
			toButton
					.setText(String.format("%s, %s",
							roundToScale(toLatitude, 4),
							roundToScale(toLongitude, 4)));
		}
	}
	
	/**
	 * Leaves headerLayout gone, and does nothing when onCreate did not find that view in the
	 * layout.
	 */
	public void hideDownloadPanel(){
		if (headerLayout != null) {
			headerLayout.setVisibility(View.VISIBLE);
			headerLayout.setVisibility(View.GONE);
		}
	}
		
		public void showDownloadPanel() {
			if (headerLayout != null) {
				headerLayout.setVisibility(View.GONE);
				headerLayout.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Reads the map center, which is stored as a string. An empty value gives 0, which
		 * generateRoute then treats as an unset point, and a non-numeric value makes
		 * Double.valueOf throw NumberFormatException.
		 */
		public double getCenterLatitude() {
			
			String centerLatitudeString = myPreferencesManager
					.loadStringPreferences("latitude_center");
			double centerLatitude = 0;

			Log.d("EasyMapActivity", "centerLatitudeString= "
					+ centerLatitudeString);

			if (!centerLatitudeString.equals("")) {
				centerLatitude = Double
						.valueOf(centerLatitudeString);
			}
			return centerLatitude;
		}
		
		public double getCenterLongitude() {
			String centerLongitudeString = myPreferencesManager
					.loadStringPreferences("longitude_center");
			double centerLongitude = 0;

			Log.d("EasyMapActivity", "centerLongitudeString= "
					+ centerLongitudeString);

			if (!centerLongitudeString.equals("")) {
				centerLongitude = Double
						.valueOf(centerLongitudeString);
			}

			return centerLongitude;
		}
		
	/**
	 * Shows the car image at full opacity (255) and dims the walk image to 130 of 255, then sets
	 * carMode, which generateRoute reads.
	 */
	protected void selectCarMode() {

	
		leftImage.setAlpha(255);
		rightImage.setAlpha(130);

		Log.d(TAG, "car");
		
		setCarMode(true);
		
		carMode = true;
	}
	
	protected void selectFootMode(){
		leftImage.setAlpha(130);
		rightImage.setAlpha(255);
		
		Log.d(TAG, "foot");
		
		setCarMode(false);
		carMode = false;
		
	}

	/**
	 * Dispatches picker results by request code: 464 from showFromPicker goes to saveFrom, and 741
	 * from showToPicker goes to saveTo. Missing coordinate extras default to 0, which leaves that
	 * point unset for generateRoute. A canceled pick changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 464) {
			if (resultCode == RESULT_OK) {
				saveFrom(data.getDoubleExtra("latitude", 0),
						data.getDoubleExtra("longitude", 0),
						data.getStringExtra("name"));
			}
		}
		if (requestCode == 741) {
			if (resultCode == RESULT_OK) {
				saveTo(data.getDoubleExtra("latitude", 0),
						data.getDoubleExtra("longitude", 0),
						data.getStringExtra("name"));
			}
		}
	}

	/**
	 * The panel is inflated into the drawer before any findViewById, because the buttons and
	 * images live in that panel. selectCarMode runs to make car the default mode. The restore
	 * calls run after the buttons are found, because they set the buttons' text.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.get_directions_drawer, mDrawer, false);
		mDrawer.addView(v);
		
		purchaseGate = new OfflineMapHelper();

		fromButton = (Button) findViewById(R.id.get_directions_drawer_from);
		toButton = (Button) findViewById(R.id.get_directions_drawer_to);
		generateButton = (Button) findViewById(R.id.get_directions_drawer_generate);
		
		leftImage = (ImageView)findViewById(R.id.get_directions_drawer_car);
		rightImage = (ImageView)findViewById(R.id.get_directions_drawer_walk);
		leftImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCarMode();
			}
		});
		rightImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFootMode();
			}
		});

		selectCarMode();
		
		bindFromButton();
		bindToButton();
		bindGenerateButton();
		
		restoreFromPreferences();
		restoreToPreferences();

		// These views may be absent from the layout. downloadButton is checked here, and the
		// download-panel methods check headerLayout.
		downloadButton = (com.beldario.appid552.menu.DownloadButton) findViewById(R.id.get_directions_drawer_toolbar_download);
		if (downloadButton != null) {
			downloadButton.setBackgroundColor(accentColor);
		}
		progressBar = (ProgressBar) findViewById(R.id.get_directions_drawer_toolbar_progressbar);
		progressText = (TextView) findViewById(R.id.get_directions_drawer_toolbar_value);
		headerLayout = (LinearLayout) findViewById(R.id.get_directions_drawer_have_map);
		footerLayout = (LinearLayout) findViewById(R.id.get_directions_drawer_toolbar);
		
		// Listening switch button
				final ImageView changeImage = (ImageView) findViewById(R.id.get_directions_drawer_change);
				// Swaps the two points, names included. An empty name makes the setter show
				// coordinates instead. The swap is not written to preferences, so a restart
				// restores the saved order.
				if(changeImage != null){
					changeImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// swap start and end points
							String tempName = fromName;
							double tempLatitude = fromLatitude;
							double tempLongitude = fromLongitude;
							// move to FROM
							fromName = toName;
							fromLatitude = toLatitude;
							fromLongitude = toLongitude;
							setFromCoordinates(fromLatitude, fromLongitude);
							setFromName(fromName);
							// move from save to WHERE
							toName = tempName;
							toLatitude = tempLatitude;
							toLongitude = tempLongitude;
							setToCoordinates(toLatitude, toLongitude);
							setToName(toName);
						}
					});
				}
					}

	/**
	 * Checks for the offline map on every resume, so a map that became available while away is
	 * loaded, and the download panel hidden, on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (isMapAvailable()) {
			loadMapData();
			hideDownloadPanel();
		} else {
			showDownloadPanel();
		}
	}
	
	/**
	 * Uses the same location logic as the my-location choice in showFromPicker, but labels the
	 * button with the my-location string instead of the coordinates.
	 */
	public void setFromMyLocation(){
		Location myLoc = myLocation.getLocation();
		if (myLoc != null) {
			
			if (!isInsideMapBorders(myLoc)){
				fromLatitude = getCenterLatitude();
				fromLongitude = getCenterLongitude();
				Toast.makeText(
						GetDirectionsActivity.this,
						getString(R.string.location_outside_the_map),
						Toast.LENGTH_LONG).show();
			}else{
				
				fromLatitude = myLoc.getLatitude(); 
				fromLongitude = myLoc.getLongitude();
				
			}
			setFromCoordinates(fromLatitude, fromLongitude);
			setFromName(getString(R.string.routing_my_location));
			
		} else {
			sendEvent("routing", "start point", "my location not found");
			Toast.makeText(GetDirectionsActivity.this,
					getString(R.string.map_my_position_not_found),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Logs a Flurry event named by the category, with one parameter mapping the action to the
	 * label. A null or empty label is sent as "load".
	 */
	@Override
	public void sendEvent(String category, String action, String label) {
		if (label == null) {
			label = "load";
		} else if (label.isEmpty()) {
			label = "load";
		}

		Map<String, String> values = new HashMap<String, String>();
		values.put(action, label);
		FlurryAgent.logEvent(category, values);
	}
	
}
