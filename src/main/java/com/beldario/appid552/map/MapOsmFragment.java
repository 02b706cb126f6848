/*
 * Shows an offline mapsforge map of one city from a file on external storage, draws the host
 * activity's points on it as tappable markers, saves long-pressed spots as user points, and routes
 * between two points with a GraphHopper graph read from the same folder. When the map file is
 * absent, it offers a download instead. onAttach takes the activity and preferences, and
 * onCreateView builds the MapView, tile cache, render layer and a position observer. onResume
 * restores the position, routes, markers and location overlay; onPause saves the position and
 * strips every overlay layer. Each map move rebuilds markers through scheduleMarkers, guarded by
 * the markersReady flag, and may start the other-map check. Calculated routes pile up in
 * routeResponses and routePolylines, and their lengths are summed in totalDistance.
 */
package com.beldario.appid552.map;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.EasyMapActivity;
import com.beldario.appid552.activities.InfoWindowController;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.GeoPoint;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.ProgressManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.map_module.MyLocationOverlay;
import com.beldario.appid552.map_module.MyMarker;
import com.beldario.appid552.map_module.helper.MarkerIconHelper;
import com.beldario.appid552.menu.DownloadButton;
import com.beldario.appid552.start.PopUpActivity;
import com.beldario.appid552.theme.ThemeColor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapOsmFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; it supplies the point list, map bounds, marker manager and
     * event reporting used throughout.
     */
    MapActivity activity;
    public DownloadButton downloadButton;
	TextView routingSize;
    ImageView routingDeleteIcon;
    ProgressBar routingLoader;
    TextView progressValue;
	LinearLayout routingInfo;
    View rootView;
    ProgressBar progressBar;
    /**
     * Created once by addLocationOverlay and reused on later calls; removeLocationOverlay and
     * onDestroyView set it back to null.
     */
    protected MyLocationOverlay locationOverlay;
    /**
     * Holds one reference count on the selected-pin bitmap. setEndMarker releases it before
     * replacing it, and onDestroyView releases it at the end.
     */
    Bitmap selectedPinBitmap;
    /**
     * The marker last tapped and its point data; setEndMarker uses the data to give this marker
     * its normal icon back when another one is tapped.
     */
    Marker endMarker;
    HashMap<String, String> endMarkerData;
    /**
     * False while a marker rebuild is queued or running; addMarkers sets it back to true on every
     * return path.
     */
    private boolean markersReady = true;
    /**
     * Lets only one other-map check run at a time. The check's thread sets it back once the check
     * has ended, whichever way.
     */
    private boolean otherMapCheckReady = true;
    boolean initialized = true;
    final String logTag = "MapOsmForgeFragment";
    /**
     * Every successful route is appended here. showRoutes redraws them after a resume, and
     * clearRoutes and onDestroyView empty the list.
     */
    public ArrayList<GHResponse> routeResponses = new ArrayList<GHResponse>();
    LinearLayout relationContainer;
	GraphHopper graphHopper;
    MarkerIconHelper markerIconHelper;
    MyPreferencesManager preferences;
    ProgressManager progressManager;
    private TileRendererLayer tileRendererLayer;
    private TileCache tileCache;
    public MapView mapView;
    String offlineMapUrl;
    /**
     * Holds the stored size exactly as read; onCreateView divides it by 1048576 before showing it
     * with " Mb", so a stored 52428800 shows as 50.00 Mb.
     */
    float offlineMapSizeMb = 0;
    /**
     * True between onStop and the next onStart.
     */
    boolean stopped = false;
    /**
     * The layers added by the last addMarkers run, which removeMarkerLayers takes off the map.
     */
    Collection<Layer> markerLayers;
	/**
	 * Position in the layer list where the last marker batch was inserted; setEndMarker redraws
	 * the layer at this index.
	 */
	int firstMarkerLayerIndex = 0;
    InfoWindowController uiListener;
    /**
     * Sum in kilometres of every route drawn since the last clear; onPause sets it to zero.
     */
    double totalDistance = 0;
    ArrayList<Polyline> routePolylines = new ArrayList<Polyline>();
    /**
     * When set, onResume asks the activity to load its points again.
     */
    public boolean pendingReload = false;
    int graphLoadAttempts = 0;
    /**
     * The route ends last passed to calculateRoute, after out-of-bounds replacement.
     * onRouteCalculated and centerOnRoute read them.
     */
    double startLatitude, startLongitude, targetLatitude, targetLongitude;
    /**
     * Static, so it is shared by every instance in the process, and the start pop-up opens at most
     * once per process.
     */
    static boolean popUpShown = false;
	/**
	 * Written by the graph-loading thread and read by isHopperReady.
	 */
	boolean hopperLoadFailed;

	/**
	 * The pop-up opens only when the stored "don't show" flag is false, it has not opened before
	 * in this process and the device is online.
	 */
	private void showStartPopUp() {
		boolean preferenceShow = preferences.loadBooleanPreferences(PopUpActivity.dontShowKey);
		boolean internetAvailable = new Helper(activity).isInternetAvailable();
		if(!preferenceShow && !popUpShown && internetAvailable){
			popUpShown = true;
			Intent intent = new Intent(activity, PopUpActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Draws every stored route again and adds its length back into totalDistance. onPause zeroed
	 * the total, so the sum comes out right instead of doubled. With an empty list, nothing
	 * changes.
	 */
	private void showRoutes() {
		for(int i = 0; i < routeResponses.size(); i++){
			routingInfo.setVisibility(View.VISIBLE);
			routingDeleteIcon.setVisibility(View.VISIBLE);
			routingLoader.setVisibility(View.GONE);
			GHResponse r = routeResponses.get(i);
			showRouteDistance(r);
		}
	}
	
	private void setDefaultCenter() {
		Log.d(logTag,"setDefaultCenter");
		// Zooms two levels closer than the activity's start zoom; a start zoom of 12 gives 14.
		int zoom = activity.getStartZoom() + 2;
		mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
		mapView.getModel().mapViewPosition.setCenter(new LatLong(getCenterLatitude(), getCenterLongitude()));
	}

    private double getCenterLatitude() {
		String centerLatitudeString = preferences.loadStringPreferences("latitude_center");
		Log.d(logTag,"centerLatitudeString= " + centerLatitudeString);
        // An empty stored value gives 0.0.
        return !centerLatitudeString.equals("") ? Double
				.valueOf(centerLatitudeString) : 0.0;
	}

    private double getCenterLongitude() {
		String centerLongitudeString = preferences.loadStringPreferences("longitude_center");
		Log.d(logTag,"centerLongitudeString= " + centerLongitudeString);
        return !centerLongitudeString.equals("") ? Double
				.valueOf(centerLongitudeString) : 0.0;
	}

	/**
	 * Loads the routing graph on a background thread so the UI is not blocked. clearHopper runs
	 * first, so the previous graph is closed and isHopperReady reports false until this load ends.
	 */
	private void loadGraphHopper(){
		Thread loadThread = new Thread(new Runnable() {
            public void run() {
				clearHopper();
				long startTime = System.currentTimeMillis();
				Log.d(logTag, "Loading files start");
				activity.sendEvent("map", "vector", "start loading files");
				// Check mapsforge map file exists
				if (!getOfflineMapFile().exists()) {
					Log.d(logTag, "Download map first");
					activity.sendEvent("map", "vector", "load failed, download first");
					hopperLoadFailed = true;
					return;
				}
				// The graph folder is <external storage>/mobotex/<map name>-gh/, the same folder
				// getOfflineMapFile reads the .map file from.
				GraphHopper tmpHopp = new GraphHopper().forMobile();
				String folder = Environment.getExternalStorageDirectory() + "/mobotex/"
						+ getOfflineMapName() + "-gh/";
				boolean loaded = tmpHopp.load(folder);
				// The elapsed milliseconds are divided as longs, so 2500 ms is logged as 2
				// seconds.
				Log.d(logTag, "Hopper vector data files reading time: " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
				if (loaded) {
					// The field is assigned only after a successful load, so other code never
					// receives a half-loaded instance.
					graphHopper = tmpHopp;
					Log.d(logTag, "Loading files success");
					activity.sendEvent("map", "vector", "load " + "id: "
							+ new Settings().getAppId(activity));
					hopperLoadFailed = false;

				} else if (graphHopper == null) {
					Log.d(logTag, "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
					activity.sendEvent("errors", "load", "could not load files " + "id: " + new Settings().getAppId(activity));
					hopperLoadFailed = true;
				}
            }
        });
        loadThread.start();
	}

    /**
     * Removes and destroys the marker layers added by the last addMarkers run. A
     * ConcurrentModificationException is logged, and any layers not yet removed stay on the map.
     */
    @SuppressWarnings("ConstantConditions")
	final void removeMarkerLayers() {
		// Both may be null: markerLayers before the first addMarkers run, and mapView after
		// onDestroyView.
		if (markerLayers != null && mapView != null) {
			try {
				for (Layer lr : markerLayers) {
					mapView.getLayerManager().getLayers().remove(lr);
					lr.onDestroy();
				}
			} catch (ConcurrentModificationException e) {
				Log.e(logTag, "ConcurrentModificationException", e);
			}
		}
	}


    /**
     * The y offset of minus half the bitmap height puts the bitmap's bottom edge on latLong. A 48
     * px pin is drawn 24 px higher. A tap inside the bitmap selects it as end marker and consumes
     * the tap. Other taps close the info window and return false, passing on to other layers.
     */
    private MyMarker createMarker(final Context context, Drawable drawable,
			LatLong latLong, final HashMap<String, String> map) {
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		return new TappableMarker(this, latLong, bitmap, 0,
				-bitmap.getHeight() / 2, context, map);
	}

    /**
     * Routes off the UI thread, and onPostExecute applies the result on the UI thread. A target
     * latitude or longitude of exactly 0 skips routing, and the null result is ignored. A response
     * with errors shows "route not found".
     * graphHopper is used without a null check, so the graph must be loaded (see isHopperReady).
     * vehicle ("car" or "foot") is sent as the "vehicle" hint.
     */
    private void calculateRoute(final double startLatitude, final double startLongitude,
			final double targetLatitude, final double targetLongitude, boolean outOfBounce,
			final String vehicle) {
        Log.d(logTag,"calculating path ..." + startLatitude + ", " + startLongitude + ","
                + targetLatitude + "," + targetLongitude + ", type = " + vehicle);
		activity.sendEvent("map", "vector", "start calc route");
		AsyncTask<Void, Void, GHResponse> task =
				new AsyncTask<Void, Void, GHResponse>() {

			@Override
			protected GHResponse doInBackground(Void... v) {
				if (targetLatitude != 0 && targetLongitude != 0) {
					StopWatch sw = new StopWatch().start();
					// "fastest" is set both as the request weighting and as a hint, next to the
					// vehicle hint.
					GHRequest req = new GHRequest(startLatitude, startLongitude, targetLatitude, targetLongitude).
							setWeighting("fastest");
					req.getHints().
							put("vehicle", vehicle).
							put("weighting", "fastest");
					GHResponse resp = graphHopper.route(req);
					float took = sw.stop().getSeconds();
					String str = "path from:" + startLatitude + "," + startLongitude + ", to:"
							+ targetLatitude + "," + targetLongitude + ", found:" + !resp.hasErrors()
							+ ", took:" + took + " s, debug - " + req.toString();
					Log.d(logTag, str);
					return resp;
				}
				return null;
			}

			@Override
			protected void onPostExecute(GHResponse resp) {
				// a route GraphHopper cannot find (a point it cannot reach) is told and nothing is kept
				if (resp != null && resp.hasErrors()) {
					Toast.makeText(activity, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
					clearRoutes();
				} else if (resp != null) {
					onRouteCalculated(resp);
				}
			}
		};
        // From API 11 on, plain execute runs tasks one after another on a single thread, so the
        // thread pool lets a route run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[]{null});
        } else {
			task.execute();
		}
	}

    /**
     * Opens the point's info window, gives the last end marker its own icon back and swaps the
     * tapped marker to the selected pin, on API 11+ only. It then redraws the marker layer and remembers the marker and its data.
     */
    final void setEndMarker(Context context, Marker marker,
			HashMap<String, String> map) {
		showPointDetails(map);
		// Turns the previous end marker back to its own icon, built from its stored point data.
		if (endMarker != null && endMarkerData != null)
			endMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(markerIconHelper.getDrawableIcon(endMarkerData)));
		Drawable drawable = context.getResources().getDrawable(R.drawable.selected_pin);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && drawable != null) {
			// Drops the old pin bitmap's count before replacing it, so the field holds only one
			// reference at a time.
			if (selectedPinBitmap != null)
				selectedPinBitmap.decrementRefCount();
			selectedPinBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
			selectedPinBitmap.incrementRefCount();
			marker.setBitmap(selectedPinBitmap);
		}
		Layers layers = this.mapView.getLayerManager().getLayers();
		// The stored index may point past the end once layers are removed, for example by
		// clearOverlayLayers, so the redraw happens only when the index still exists.
		if(layers.size() > firstMarkerLayerIndex){
			layers.get(firstMarkerLayerIndex).requestRedraw();
		}
		endMarker = marker;
		endMarkerData = map;
		Log.d(logTag,"start end marker");
	}

	private void initMapView(FrameLayout mapLayout) {
		// The factory instance must exist before any drawable or paint is converted through
		// AndroidGraphicFactory, so this comes first.
		AndroidGraphicFactory.createInstance(activity.getApplication());
		mapView = new MapView(activity);
	    mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // The custom zoom controls appear only when the "admob_number_native_offline" preference
        // is non-empty; otherwise the built-in controls are turned off.
        if(preferences.loadStringPreferences("admob_number_native_offline").isEmpty()){
            mapView.setBuiltInZoomControls(false);
        } else {
			mapView.getMapZoomControls().setAutoHide(false);
			mapView.getMapZoomControls().setZoomInResource(R.drawable.zoom_in);
			mapView.getMapZoomControls().setMarginHorizontal((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
			mapView.getMapZoomControls().setZoomOutResource(R.drawable.zoom_out);
			mapView.getMapZoomControls().setZoomControlsGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			mapView.getMapZoomControls().setZoomControlsOrientation(MapZoomControls.Orientation.VERTICAL_IN_OUT);
        }
		// The zoom is held between levels 7 and 20.
		mapView.getMapZoomControls().setZoomLevelMin((byte)7);
		mapView.getMapZoomControls().setZoomLevelMax((byte)20);
	    mapLayout.addView(mapView);
		// The tile cache, named "mapcache", is sized from the display's tile size, a screen ratio
		// of 1 and the frame buffer's overdraw factor.
		tileCache = AndroidUtil.createTileCache(
				activity, "mapcache", mapView.getModel().displayModel.getTileSize(), 1f,
				mapView.getModel().frameBufferModel.getOverdrawFactor());
		// Must run after mapView is assigned, because the observer attaches to its position model.
		addPositionObserver();
	}

    /**
     * Called on the UI thread from onPostExecute. It centres on the stored target, appends the
     * response, shows the routing panel, rebuilds the markers and draws the route while adding its
     * length.
     */
    void onRouteCalculated(GHResponse response) {
		Log.d(logTag, "calc success");
		activity.sendEvent("activation", "get directions", "load");
		activity.sendEvent("map", "vector", "end calc route success");
		if(mapView != null){
			mapView.getModel().mapViewPosition.setCenter(new LatLong(targetLatitude, targetLongitude));
		}
		// Inserting at size() appends, so responses stay in the order they were calculated.
		routeResponses.add(routeResponses.size(), response);
		routingInfo.setVisibility(View.VISIBLE);
		routingDeleteIcon.setVisibility(View.VISIBLE);
		routingLoader.setVisibility(View.GONE);
		scheduleMarkers();
		showRouteDistance(response);
	}

     /**
      * Marks the point as the activity's selected point by its server_id, then opens its info
      * window.
      */
     private void onPointSelected(HashMap<String, String> map) {
		 activity.selectedServerId = map.get("server_id");
		activity.updateSelectedPoint();
		uiListener.showInfoWindow(map);
        scheduleMarkers();
	}

    /**
     * Stores a long-pressed spot as a user point in the user table, then selects it as though it
     * had been tapped.
     */
    void savePoint(LatLong tapPoint) {
		DbManager database = new UserTable(activity);
		ContentValues values = new ContentValues();
		// The row's server_id is a random int; the same value goes into the map below, so the
		// selected point matches the saved row.
		int id = new Random().nextInt();
		values.put("server_id", id);
		// The name is the coordinates to four decimals in the default locale, so 53.90451,
		// 27.56150 becomes "53.9045, 27.5615".
		values.put("name", String.format("%.4f", tapPoint.latitude) + ", "
				+ String.format("%.4f", tapPoint.longitude));
		values.put("country", "");
		values.put("city", "");
		values.put("address", "");
		values.put("icon_url", "");
		values.put("latitude", tapPoint.latitude);
		values.put("longitude", tapPoint.longitude);
		values.put("more_info_url", "");
		values.put("favorite", 0);
		values.put("user_point", 1);
		values.put("description", "");
		database.insert(values);
		database.closeDatabase();
		// Mirrors the saved row as strings, the form the marker and info-window code read;
		// user_point "1" marks a spot the user created.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("server_id", String.valueOf(id));
        map.put("name", String.format("%.4f", tapPoint.latitude) + ", "
				+ String.format("%.4f", tapPoint.longitude));
		map.put("country", "");
		map.put("city", "");
		map.put("address", "");
		map.put("icon_url", "");
		map.put("latitude", String.valueOf(tapPoint.latitude));
		map.put("longitude", String.valueOf(tapPoint.longitude));
		map.put("more_info_url", "");
		map.put("favorite", "0");
		map.put("user_point", "1");
		map.put("description", "");
		onPointSelected(map);
	}

    private void drawRoute(GHResponse response) {
		Log.d(logTag, "draw calc");
        Polyline polyline = createRoutePolyline(response);
		routePolylines.add(routePolylines.size(), polyline);
		// Appended at the end of the layer list, so the route is drawn above the layers added
		// before it.
		mapView.getLayerManager().getLayers().add(polyline);
	}

     private void showPointDetails(HashMap<String, String> map) {
        uiListener.showInfoWindow(map);
	}

     private void showRouteDistance(GHResponse response) {
		if (!response.hasErrors()) {
			drawRoute(response);
			// The distance arrives in metres, and dividing by 100 and then by 10 gives kilometres.
			// A 12345 m route adds 12.345 and shows as "12.35 km" when it is the only one.
			totalDistance += response.getBest().getDistance() / 100.0 / 10.0;
			routingSize.setText(String.format("%.2f", totalDistance) + " km");
		} else {
			Log.d(logTag, "calc error:" + response.getErrors());
		}
	}
	
    private Polyline createRoutePolyline(GHResponse response) {
		Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setStyle(Style.STROKE);
		// Blue at alpha 200, so the map stays partly visible under an 8 px line.
		paintStroke.setColor(Color.argb(200, 0, 0, 255));
		paintStroke.setStrokeWidth(8);
		Polyline polyline = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
		List<LatLong> geoPoints = polyline.getLatLongs();
		PointList points = response.getBest().getPoints();
		// Copies every point of the best path, in order, into the polyline's own point list.
		for (int i = 0; i < response.getBest().getPoints().getSize(); i++) {
			LatLong latLong = new LatLong(points.getLatitude(i), points.getLongitude(i));
			geoPoints.add(latLong); 
		}
		return polyline;
	}

	final String getOfflineMapName() {
		// Removes ".zip" from the stored name, so "city.zip" becomes "city", the name used for the
		// -gh folder and the .map file.
		return preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
	}

	final void refreshActivity() {
		uiListener.hideInfoWindow();
		resetActivityState();
	}

	private void resetActivityState() {
		activity.resetMenuState();
		activity.setActionMode(0);
		// Mode 0 is passed for the action, panel and, in EasyMapActivity, bar modes.
		activity.setPanelMode(0);
		if(activity instanceof EasyMapActivity){
			((EasyMapActivity) activity).setBarMode(0);
		}
	}

    final void clearHopper(){
		Log.d(logTag, "Clear hopper");
		if(graphHopper != null) {
			// Closing frees the graph's storage before the reference is dropped; System.gc only
			// asks the VM to collect.
			graphHopper.close();
		}
		graphHopper = null;
		System.gc();
	}

	/**
	 * Does nothing when a rebuild is already queued. Otherwise the rebuild is posted to the UI
	 * thread; with no markers it only removes the old ones.
	 */
	final void scheduleMarkers(){
		if(markersReady){
			markersReady = false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeMarkerLayers();
					addMarkers();
				}
			});
		}
	}

	/**
	 * On every move or zoom, rebuilds the markers for the new bounds, on the UI thread (a zoom
	 * animation notifies from its own thread). The other-map check runs only while centerOnPoints
	 * is set or there are no markers.
	 */
	private void addPositionObserver() {
		if (mapView != null) {
			Observer observer = new Observer() {
				@Override
				public void onChange() {
					if (activity.centerOnPoints || activity.markers == null || activity.markers.size() == 0) {
						startDownloadCheck();
					}
					scheduleMarkers();
				}
				
			};
			mapView.getModel().mapViewPosition.addObserver(observer);
		}
	}

     final void startDownloadCheck() {
		// Runs only when no check is in progress and the device is online; the flag stays false
		// until the thread's finally block runs.
		if(otherMapCheckReady && activity.networkHelper.isInternetAvailable()) {
			otherMapCheckReady = false;
            Thread loaderThread = new Thread(new Runnable() {

                public void run() {
					try {
						showDownloadOtherMapButton();
					} finally {
						otherMapCheckReady = true;
					}
				}
			});
			loaderThread.start();
		}
	}

     /**
      * Runs off the UI thread, so visibility changes are posted to it. Inside the offline map the
      * container stays hidden. Outside it, the container shows the other city whose box holds the
      * map centre, until the centre is back inside.
      */
     final void showDownloadOtherMapButton() {
		Log.d(logTag, "showDownloadOtherMapButton");
		if(mapView != null) {
			LatLong mapCenter = mapView.getBoundingBox().getCenterPoint();
			double centerLatitude = mapCenter.getLatitude();
			double centerLongitude = mapCenter.getLongitude();
			if(activity.mapBounds.isWithinMapBorders(centerLatitude, centerLongitude, preferences)){
				otherMapCheckReady = true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						relationContainer.setVisibility(View.GONE);
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						relationContainer.setVisibility(View.VISIBLE);
					}
				});
				activity.mapBounds.populateRelations(activity, relationContainer, centerLatitude, centerLongitude, preferences);
				otherMapCheckReady = true;
			}
		}
	}


    /**
     * Runs on the UI thread from scheduleMarkers and rebuilds marker layers for only the points
     * inside the visible bounds.
     */
    final void addMarkers() {
		Log.d(logTag,"addMarkers");
		if(mapView == null || activity == null) {
			markersReady = true;
			return;
		}
		if (activity.markers != null) {
			if (mapView == null) {
				markersReady = true;
				return;
			}
			// Entries are read by key from 0 to size()-1, so this relies on the grouped markers
			// being keyed from 0 without gaps.
			SparseArray<HashMap<String, String>> groupedMarkers = activity.markerManager.getMarkersInBounds(
			activity.markers, mapView.getBoundingBox(), null);
			markerLayers = new ArrayList<Layer>();
			for (int i = 0; i < groupedMarkers.size(); ++i) {
				HashMap<String, String> map = groupedMarkers.get(i);
				String latitudeString = map.get("latitude");
                double latitude;
				try {
					latitude = Double.valueOf(latitudeString);
				} catch (NumberFormatException ex) {
					// A point whose latitude is not a number is skipped, not fatal; the same goes
					// for longitude below.
					continue;
				}

				String longitudeString = map
						.get("longitude");
                double longitude;
				try {
					longitude = Double.valueOf(longitudeString);
				} catch (NumberFormatException ex) {
					continue;
				}
				LatLong latLong = new LatLong(latitude, longitude);
                Drawable mDrawable = markerIconHelper.getDrawableIcon(map);
                MyMarker marker = createMarker(activity, mDrawable, latLong, map);
				markerLayers.add(marker);
			}
			if(groupedMarkers.size() == 1){
			}
			if (mapView == null) {
				markersReady = true;
				return;
			}
			LayerManager layerManager = mapView.getLayerManager();
			if(layerManager == null){
				markersReady = true;
				return;
			}
			Layers layers = layerManager.getLayers();
			if(layers == null){
				markersReady = true;
				return;
			}
			// The new markers go at the current end, above the tiles, routes and overlay, and
			// their start index is stored for setEndMarker.
			firstMarkerLayerIndex = layers.size();
			layers.addAll(firstMarkerLayerIndex, markerLayers);
        }
		markersReady = true;
	}

    /**
     * Adds the current-position layer, creating it on the first call with snapping to the location
     * turned off, and starts location updates. Argument and null-pointer failures are logged so a
     * resume can go on.
     */
    private void addLocationOverlay() {
		Drawable mDrawable = getResources().getDrawable(R.drawable.ic_current_position);
		if(mDrawable != null) {
			try {
				Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(mDrawable);
				bitmap.incrementRefCount();
                Log.d(logTag, "myLocationOverlay = " + locationOverlay);
				if (locationOverlay == null) {
					locationOverlay = new MyLocationOverlay(activity, mapView.getModel().mapViewPosition, bitmap);
					locationOverlay.setSnapToLocationEnabled(false);
				}
				mapView.getLayerManager().getLayers().add(locationOverlay);
				if(locationOverlay != null){
                    locationOverlay.enableMyLocation(false);
				}
			} catch (IllegalArgumentException e) {
				Log.e(logTag, "IllegalArgumentException", e);
			} catch (NullPointerException e){
                Log.e(logTag, "NullPointerException", e);
            }
		}
	}

    /**
     * Builds the tile layer from the offline map file when a map name is stored and the file
     * exists. A long press on the map then saves that spot through savePoint.
     */
    private void createLayers() {
        Log.d(logTag, "createLayers");
        final File mapFile = getOfflineMapFile();
		String offlineMapName = getOfflineMapName();
        final LinearLayout loadLayout = (LinearLayout) rootView
                .findViewById(R.id.map_osm_fragment_vector_download_toolbar);
		// The Russian log text reads "file created".
		if (!offlineMapName.equals("") && mapFile.exists()) {
			Log.d(logTag, "Файл создан");
			mapView.setVisibility(View.VISIBLE);
			loadLayout.setVisibility(View.GONE);
			String preferredLanguage = Locale.getDefault().getLanguage();
			String defaultLanguage = preferences.loadStringPreferences("start_default_language");
            MapFile mapDataStore;
			try{
                // With no stored default language, or one that differs from the device language,
                // the map opens with the device language for labels. A device in "de" with "en"
                // stored opens in "de".
                if (defaultLanguage.isEmpty() || !defaultLanguage.equals(preferredLanguage)) {
                    mapDataStore = new MapFile(getOfflineMapFile(), preferredLanguage) {};
                } else {
                    mapDataStore = new MapFile(getOfflineMapFile());
                }
                Log.d(logTag,"Create tileRendererLayer");
				tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, mapView.getModel().mapViewPosition, false, true, true, AndroidGraphicFactory.INSTANCE){
					// a long press on the map stores the pressed point as a user point
					@Override
					public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
						savePoint(tapLatLong);
						return true;
					}
				};
			} catch (MapFileException ex){
				if(activity != null) {
					new Settings().getAppId(activity);
					FlurryAgent.onError("offline map", "MapFileException", ex);
				}
			} catch (RuntimeException re){
				FlurryAgent.onError("offline map", "RuntimeException", re);
			}
		}
		if(tileRendererLayer != null){
			// Uses the bundled OSMARENDER theme.
			tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
			mapView.getLayerManager().getLayers().add(tileRendererLayer);
		}
	}

	/**
	 * Removes drawn routes, hides the routing panel and empties the stored responses. Panel
	 * changes are posted to the UI thread because the caller may be on another thread.
	 */
	final void clearRoutes() {
		totalDistance = 0;
		for(int i = 0; i < routePolylines.size(); i++){
			Polyline p = routePolylines.get(i);
			if(p != null && mapView != null){
				mapView.getLayerManager().getLayers().remove(p);
			}
		}
		// routingInfo is null until onCreateView has run.
		if(routingInfo != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					routingInfo.setVisibility(View.GONE);
					routingDeleteIcon.setVisibility(View.GONE);
					routingLoader.setVisibility(View.VISIBLE);
				}
			});
		}
		routeResponses.clear();
	}
	
	private void removeLocationOverlay() {
        Log.d(logTag, "myLocationOverlay = " + locationOverlay);
    	if (locationOverlay != null) {
            // Location updates stop before the layer is destroyed.
            locationOverlay.disableMyLocation();
        	locationOverlay.onDestroy();
        	locationOverlay = null;
		}
	}
	
	private void destroyTileCache() {
		if(tileCache != null){
			tileCache.destroy();
		}
	}

    /**
     * Resolves to <external storage>/mobotex/<name>-gh/<name>.map.
     */
    private File getOfflineMapFile() {
		String mapName = getOfflineMapName();
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/"
                + mapName + "-gh/", mapName + ".map");
	}

    public void centerOnMyLocation() {
		// Without a fix, a toast says the position was not found.
		if(locationOverlay != null && locationOverlay.getLastLocation() != null) {
			mapView.getModel().mapViewPosition.setCenter(
					new LatLong(locationOverlay.getLastLocation().getLatitude(),
							locationOverlay.getLastLocation().getLongitude()));
		} else {
			Toast.makeText(activity, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Any end outside the offline map's borders is replaced by the stored map centre before
     * routing. The resulting ends go into the fields so onRouteCalculated and centerOnRoute can
     * use them. If the target is outside and no centre is stored, the target becomes 0, 0 and
     * calculateRoute skips routing.
     */
    public void findRoute(double startLatitude, double startLongitude,
			double targetLatitude, double targetLongitude, String vehicle) {
		
		boolean startInBounce = activity.mapBounds.isWithinMapBorders(startLatitude, startLongitude, preferences);
		boolean targetInBounce = activity.mapBounds.isWithinMapBorders(targetLatitude, targetLongitude, preferences);
		boolean outOfBounce = false;
		
		if(!startInBounce){
			outOfBounce = true;
			startLatitude = getCenterLatitude();
			startLongitude = getCenterLongitude();
		}
		if(!targetInBounce){
			outOfBounce = true;
			targetLatitude = getCenterLatitude();
			targetLongitude = getCenterLongitude();
		}
		
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.targetLatitude = targetLatitude;
		this.targetLongitude = targetLongitude;
		calculateRoute(startLatitude, startLongitude, targetLatitude,
				targetLongitude, outOfBounce, vehicle);
	}

    public void downloadMap(String pathVector) {
        // The empty background step only puts startDownload into onPostExecute, which runs on the
        // UI thread.
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				startDownload();
			}
		}.execute();
	}

	/**
	 * Order matters: the tile layer goes in first so the location overlay sits above it, and
	 * centring comes last.
	 */
	public void showMap(boolean showLocation) {
        createLayers();
		if(showLocation){
			addLocationOverlay();
		}
		setDefaultCenter();
	}
	
	/**
	 * Clears the old routes and shows the loader before the new route is requested.
	 */
	public void recalculateRoute(double startLatitude,
			double startLongitude, double targetLatitude, double targetLongitude, String vehicle) {
		clearRoutes();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				routingLoader.setVisibility(View.VISIBLE);
			}
		});
		findRoute(startLatitude, startLongitude, targetLatitude,
				targetLongitude, vehicle);
	}

	public boolean isHopperReady() {
		// True only when a graph is held and the last load did not fail.
		if(graphHopper != null && !hopperLoadFailed) {
			return true;
		}
		Log.d(logTag, "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
		return false;
	}

    /**
     * Removes and destroys every layer except the tile layer, which means markers, routes and the
     * location overlay. An IllegalStateException is reported as an event.
     */
    protected void clearOverlayLayers() {
		if(mapView != null) {
			try {
				for (Layer l : mapView.getLayerManager().getLayers()) {
					if (!(l instanceof TileRendererLayer)) {
						mapView.getLayerManager().getLayers().remove(l);
						l.onDestroy();
					}
				}
			} catch (IllegalStateException ex){
				if (activity != null) {
					String appId = new Settings().getAppId(activity);
					activity.sendEvent("errors", "destroy layers", "id: " + appId);
				}
			}
		}
	}

	/**
	 * Puts the map back in place first, then the routes, then the markers.
	 */
	protected void restoreState() {
		restoreMapPosition();
		showRoutes();
		scheduleMarkers();
	}

    public void showDownloadProgress() {
		// Only when the fragment is visible: it starts the progress display at 0 and turns the
		// button into a cancel button.
		if(isVisible()) {
			progressManager.startProgress(progressBar, progressValue, downloadButton, 0);
			downloadButton.setTypeAndProgress("cancel", 0);
		}
	}

    /**
     * false stops the download progress once the map is downloaded and unzipped.
     */
    public void setDownloading(boolean downloading) {
        progressManager.downloading = downloading;
    }

    /**
     * The offline map is one file for the whole city, so the area is only logged.
     */
    public void setDownloadArea(String rectBounds) {
        Log.d(logTag, "download area " + rectBounds);
    }

    /**
     * The centre is saved as floats and the zoom as an int, and restoreMapPosition reads them
     * back.
     */
    protected void saveMapPosition() {
		if (mapView != null) {
			preferences.saveFloatPreferences("last_latitude", (float) mapView.getModel().mapViewPosition.getCenter().latitude);
			preferences.saveFloatPreferences("last_longitude", (float) mapView.getModel().mapViewPosition.getCenter().longitude);
			preferences.saveIntPreferences("last_zoom", mapView.getModel().mapViewPosition.getZoomLevel());
		}
	}

	/**
	 * Resets the progress display to 0, points the download button at the map's -gh folder and
	 * hides the map while the download is offered.
	 */
	public void startDownload(){
		Log.d(logTag, "readyToDownload");
		downloadButton.setTypeAndProgress("startDownload", 0);
		progressBar.setProgress(0);
		progressValue.setText("0%");
		String name = getOfflineMapName();
		File dir = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + name + "-gh/");
		downloadButton.setClickBehavior(activity, this, dir);
		if(mapView != null){
			mapView.setVisibility(View.GONE);
		} else {
			Log.d(logTag, "readyToDownload, mapView == null");
		}
	}

    /**
     * Priority order: the points' centre when centerOnPoints is set and there are points (the flag
     * is cleared, so this happens once). Next comes the saved position when latitude, longitude
     * and zoom are all non-zero, then the points' centre, and last the default centre. A saved
     * zoom of 0 falls through to the later cases.
     */
    protected void restoreMapPosition() {
		double lastLatitude = preferences.loadFloatPreferences("last_latitude");
		double lastLongitude = preferences.loadFloatPreferences("last_longitude");
		int lastZoom = preferences.loadIntPreferences("last_zoom");
		
		if(activity.centerOnPoints && activity.markers != null && activity.markers.size() > 0) {
			activity.centerOnPoints = false;
			centerOnCurrentPoint();
		} else if(lastLatitude != 0 && lastLongitude != 0 && lastZoom != 0) {
			mapView.getModel().mapViewPosition.setCenter(new LatLong(lastLatitude, lastLongitude));
			mapView.getModel().mapViewPosition.setZoomLevel((byte)lastZoom);
		} else if(activity.markers != null && activity.markers.size() > 0) {
			centerOnCurrentPoint();
		} else {
			setDefaultCenter();
		}
	}

    /**
     * The activity returns the route's centre with the zoom level carried in the altitude, so an
     * altitude of 13 gives zoom 13.
     */
    public void centerOnRoute() {
		GeoPoint geoPoint = activity.getRouteCenter(startLatitude, startLongitude, targetLatitude, targetLongitude);
		double latitude = geoPoint.getLatitude();
		double longitude = geoPoint.getLongitude();
		mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
		mapView.getModel().mapViewPosition.setZoomLevel((byte)geoPoint.getAltitude());
	}

	/**
	 * Uses the zoom the activity puts in the altitude when there are points and a map view, and
	 * the default centre otherwise.
	 */
	public void centerOnCurrentPoint() {
		GeoPoint cp = activity.getPointsCenter();
		if(activity.markers != null && activity.markers.size() > 0 && mapView != null){
			double latitude = cp.getLatitude();
			double longitude = cp.getLongitude();
			mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
			mapView.getModel().mapViewPosition.setZoomLevel((byte)cp.getAltitude());
		} else {
			setDefaultCenter();
		}
	}

    /**
     * Resets the menu and panels only when no point is selected, then starts loading the routing
     * graph.
     */
    public void onActivityReady() {
		if(activity.selectedServerId == null){
			refreshActivity();
		}
		loadGraphHopper();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MapActivity and also an InfoWindowController; either failed cast
		// throws ClassCastException.
		activity = (MapActivity) context;
		markerIconHelper = new MarkerIconHelper(context);
		preferences = new MyPreferencesManager(context);
		try {
			uiListener = (InfoWindowController) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement UiListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(logTag, "onCreateView");
		setHasOptionsMenu(true);
		// A root view kept from an earlier call is detached from its old parent before a new one
		// is inflated.
		if(rootView != null) {
	        ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null) {
	            parent.removeView(rootView);
	        }
		}
		try {
			rootView = inflater.inflate(R.layout.map_osm_fragment_vector, container, false);
		} catch (InflateException e) {
			Toast.makeText(activity, "Can't load fragment", Toast.LENGTH_SHORT).show();
			return null;
		}
		// The activity's points are loaded before the map view and layers are built.
		activity.loadPoints();
		FrameLayout mapLayout = (FrameLayout) rootView.findViewById(R.id.map_osm_fragment_vector_maplayout);
		initMapView(mapLayout);
		createLayers();
		offlineMapUrl = preferences.loadStringPreferences("offline_map_url");
		// The download URL points to the "-v3" archive, so "city.zip" becomes "city-v3.zip".
		offlineMapUrl = offlineMapUrl.replace(".zip", "-v3.zip");
		String mapSize = preferences.loadStringPreferences("offline_map_file_size_v3");
		routingDeleteIcon = (ImageView) rootView.findViewById(R.id.map_osm_fragment_vector_routing_delete_icon);
		routingLoader = (ProgressBar) rootView.findViewById(R.id.map_osm_fragment_vector_routing_loader);
		routingDeleteIcon.setOnClickListener(new DeleteRouteListener(this));
		if(!mapSize.isEmpty()) {
			try {
				offlineMapSizeMb = Float.parseFloat(mapSize);
			} catch (NumberFormatException ex){
				offlineMapSizeMb = 0;
				Toast.makeText(activity, "Map size error", Toast.LENGTH_SHORT).show();
			}
			TextView mapSizeValue = (TextView) rootView.findViewById(R.id.map_osm_fragment_vector_size);
			mapSizeValue.setText(String.format("%.2f", offlineMapSizeMb / 1048576) + " Mb");
		}
		TextView licence =  ((TextView) rootView.findViewById(R.id.license_text));
		licence.setMovementMethod(LinkMovementMethod.getInstance());
		progressBar = (ProgressBar) rootView.findViewById(R.id.map_osm_fragment_vector_progressbar);
		progressValue = (TextView) rootView.findViewById(R.id.map_osm_fragment_vector_progress_value);
		downloadButton = (DownloadButton) rootView.findViewById(R.id.map_osm_fragment_vector_download);
		relationContainer = (LinearLayout) rootView.findViewById(R.id.map_osm_fragment_vector_relation_container);
		ThemeColor themeColor = new ThemeColor(activity);
		downloadButton.setBackGround(themeColor.getTitleColor());
		routingInfo = (LinearLayout) rootView.findViewById(R.id.map_osm_fragment_vector_routing_info);
		routingInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				centerOnRoute();
			}
		});
		routingSize = (TextView) rootView.findViewById(R.id.map_osm_fragment_vector_routing_size);
		resetActivityState();
		// Created last; onResume, onPause and showDownloadProgress use it.
		progressManager = new ProgressManager(activity, preferences);
		return rootView;
	}

	@Override
	public void onDestroyView(){
		// Releases the selected-pin reference taken in setEndMarker.
		if (selectedPinBitmap != null) {
			selectedPinBitmap.decrementRefCount();
		}
		super.onDestroyView();
		Log.d(logTag, "onDestroyView");
	    // Each cleanup step has its own try, so a null reference in one step still lets the others
	    // run, and the failure goes to Flurry.
	    try{
	    	clearRoutes();
	    } catch(NullPointerException ex) {
	    	FlurryAgent.onError("mapsforge", "deleteRoute", ex);
	    }
	    try{
	    	destroyTileCache();
	    } catch(NullPointerException ex){
	    	FlurryAgent.onError("mapsforge", "destroyTileCaches", ex);
	    }
        try {
            mapView.destroyAll();
        } catch (NullPointerException ex){
            FlurryAgent.onError("mapsforge", "destroyAll", ex);
        }
		// The fields are cleared so later calls reach their null guards instead of a destroyed
		// view.
		tileRendererLayer = null;
		mapView = null;
		locationOverlay = null;
        routeResponses.clear();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(logTag, "onPause");
		// The map position is saved before clearOverlayLayers strips the markers and routes.
		// totalDistance is zeroed so showRoutes can sum it again on resume.
		routingInfo.setVisibility(View.GONE);
		saveMapPosition();
		removeLocationOverlay();
		clearOverlayLayers();
		refreshActivity();
		totalDistance = 0;
		progressManager.stopProgress();
	}

	@Override
	public void onResume() {
		Log.d(logTag, "onResume");
		super.onResume();
		// When the activity reports the map missing, the download toolbar is shown.
		if(activity.isMapMissing()){
			LinearLayout loadLayout = (LinearLayout) rootView.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
			loadLayout.setVisibility(View.VISIBLE);
		} else if (tileRendererLayer == null && !activity.isMapMissing()) {
		}
		activity.onMapShown();
		// Position, routes and markers come back first, and the location overlay is then added on
		// top.
		restoreState();
		addLocationOverlay();
		progressManager.startProgress(progressBar, progressValue, downloadButton, 0);
		// Points are reloaded only when pendingReload is set.
		if(pendingReload) {
			activity.loadPoints();
		}
		activity.updateTitle();
		showStartPopUp();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.d(logTag, "onStart");
        // Cleared here and set in onStop, so it tells whether the fragment is stopped.
        stopped = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(logTag, "onStop");
        stopped = true;
	}
}
