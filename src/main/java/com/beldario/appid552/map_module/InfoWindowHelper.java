/*
 * Shows a bottom-aligned detail panel for a tapped map point inside the map activity's layout. The
 * panel is inflated once in the constructor and added hidden. Each showInfoWindow stores the
 * point's string map, makes the panel visible, and has the activity prepare. It then looks up the
 * child views and fills them. Points with a server_id also get an analytics event, a details
 * click, a favorite toggle through FavoriteHelper, a point-type label, and a routing button; other
 * points show only name, coordinates, and icon.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.EasyMapActivity;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.activities.InfoWindowController;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;

import java.util.HashMap;

public class InfoWindowHelper {
    final String LOG_TAG="InfoWindowHelper";
    public View infoWindow;
    MapActivity superMapActivity;
    /**
     * The point shown last. The details click handler reads this field when clicked, not when
     * attached.
     */
    HashMap<String, String> item;
    /**
     * The activity itself, passed to FavoriteHelper so that a confirmed delete can hide this
     * window.
     */
    InfoWindowController uiListener;
    MyLocationManager myLocationManager;

    ImageView image;
    LinearLayout controlLayout;
    TextView titleUi;
    TextView coordinateUi;
    LinearLayout favorite;
    ImageView favoriteIcon;
    LinearLayout routing;
    LinearLayout separator;
    /**
     * The constructor's layout parameter is the parent and is not stored here. This field holds
     * the panel's clickable item row once initViews has run.
     */
    RelativeLayout layout;

    public InfoWindowHelper(MapActivity superMapActivity, RelativeLayout layout, MyLocationManager myLocationManager) {
        this.superMapActivity = superMapActivity;
        this.myLocationManager = myLocationManager;
        // Fails with a message naming the activity when it does not implement
        // InfoWindowController.
        try {
            uiListener = (InfoWindowController) superMapActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(superMapActivity.toString()
                    + " must implement UiListener");
        }
        LayoutInflater inflater = (LayoutInflater) this.superMapActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infoWindow = inflater.inflate(R.layout.infowindow, null);
        RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    
	    // For an EasyMapActivity with a visible banner and a non-empty banner id, the panel's
	    // margins are set to zero.
	    if (this.superMapActivity instanceof EasyMapActivity) {
	    	String adMobNumber = this.superMapActivity.myPreferencesManager.loadStringPreferences("admob_number_banner");
	    	if (this.superMapActivity.isBannerVisible() && adMobNumber.equals("") == false) {
	    		layoutParams.setMargins(0, 0, 0, 0);
	    	}
	    }
	    layout.addView(infoWindow, layoutParams);
        // Added hidden; restoreInfoWindow, called from showInfoWindow, makes it visible.
        infoWindow.setVisibility(View.GONE);
    }
    
    /**
     * Runs on every show. All lookups search the one inflated panel, so they find the same views
     * each time.
     */
    private void initViews() {
		image = (ImageView) infoWindow.findViewById(R.id.map_list_icon);
		controlLayout = (LinearLayout) infoWindow.findViewById(R.id.infowindow_control);
		titleUi = (TextView) infoWindow.findViewById(R.id.map_list_title);
		coordinateUi = (TextView) infoWindow.findViewById(R.id.map_list_address);
		favorite = (LinearLayout) infoWindow.findViewById(R.id.map_list_favorite);
		favoriteIcon = (ImageView) infoWindow.findViewById(R.id.map_list_favorite_icon);
		routing = (LinearLayout) infoWindow.findViewById(R.id.map_list_routing);
		layout = (RelativeLayout) infoWindow.findViewById(R.id.map_list_item_layout);
		separator = (LinearLayout) infoWindow.findViewById(R.id.infowindow_separator);
    }

    /**
     * Without a server_id only title, coordinates and icon are filled; the controls are hidden and
     * the window's click handler is removed.
     */
    private void setupViews(final String serverId) {
		Object currentObjectName = item.get("name");
		String name = "";
		// A missing name gives an empty title.
		if (currentObjectName != null) {
			name = currentObjectName.toString();
		}
		titleUi.setText(name);
		// String.valueOf turns a missing coordinate into the text "null". That text is shown as is
		// and later fails to parse, leaving 0 in the routing handler.
		final String latitude = String.valueOf(item.get("latitude"));
		final String longitude = String.valueOf(item.get("longitude"));
		coordinateUi.setText(String.format("%s, %s", latitude, longitude));
		String icon = item.get("icon_url");
		// A missing or empty icon_url loads a placeholder image instead.
		if (icon == null || icon.equals("")) {
			Picasso.with(superMapActivity).load(R.drawable.ic_noimage_small).into(image);
		} else {
			Picasso.with(superMapActivity).load(item.get("icon_url")).into(image);
		}
		if (serverId != null && !serverId.isEmpty()) {
			Settings settings = new Settings();
			String appId = settings.getAppId(superMapActivity);
			superMapActivity.sendEvent("open infowindow", appId, serverId);
			
			new MyPreferencesManager(superMapActivity);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (serverId != null && !serverId.isEmpty()) {
						superMapActivity.sendEvent("map", "info window", "open details press");
						superMapActivity.openDetails(item);
					}
				}
			});
			controlLayout.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			FavoriteHelper favoriteHelper = new FavoriteHelper(superMapActivity);
			// The star is drawn from the database state before its click handler is attached.
			favoriteHelper.checkMarker(serverId, favoriteIcon);
			favoriteHelper.setFavoriteClickListener(favorite, item, favoriteIcon, uiListener);

			MapHelper mapHelper = new MapHelper();
			// The type label is only set if the panel layout has that view.
			String pointType = mapHelper.getPointTypeByServerId(superMapActivity, serverId);
			TextView routingTextView = (TextView) infoWindow.findViewById(R.id.map_list_type);
			if (routingTextView != null) {
				routingTextView.setText(pointType);
			}

			final String finalName = name;
			routing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					superMapActivity.sendEvent("map", "info window", "routing press");
					// An unparseable coordinate leaves 0.
					double latitudeD = 0;
					double longitudeD = 0;
					try {
						latitudeD = Double.parseDouble(latitude);
					} catch (NumberFormatException e) {
					}
					try {
						longitudeD = Double.parseDouble(longitude);
					} catch (NumberFormatException e) {
					}

					// Opens the right-hand drawer. In an EasyMapActivity it calls
					// setFromMyLocation and then saveTo with this point's parsed coordinates and
					// name.
					superMapActivity.mDrawer.openDrawer(Gravity.RIGHT);
					if (superMapActivity instanceof EasyMapActivity) {
						GetDirectionsActivity easyMap = ((GetDirectionsActivity) superMapActivity);
						easyMap.setFromMyLocation();
						easyMap.saveTo(latitudeD, longitudeD, finalName);
					}
				}
			});

		} else {
			// Clearing the listener keeps a click from a previous point's handler from opening
			// details on this one.
			layout.setOnClickListener(null);
			controlLayout.setVisibility(View.GONE);
			separator.setVisibility(View.INVISIBLE);
		}
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            infoWindow.setVisibility(View.GONE);
        }
    }

    public void restoreInfoWindow() {
        if (infoWindow != null) {
            infoWindow.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Order matters here. item must be stored before setupViews reads it, and initViews must run
	 * before setupViews touches the views. A point without server_id passes null and gets the
	 * reduced panel.
	 */
	public void showInfoWindow(final HashMap<String, String> item) {

		this.item = item;
		restoreInfoWindow();

		final String serverId = this.item.get("server_id");

		superMapActivity.prepareInfoWindow();

		initViews();
		setupViews(serverId);
	}
}
