/*
 * Shared helpers for the map tests. installCity brings a device to its state after a first run:
 * config applied, city database copied with its hash stored, offline map unzipped, permissions and
 * location set. start then builds GetDirectionsActivity from splashIntent. The other helpers run
 * the main looper until conditions hold, read view trees and list rows as text, find and inspect
 * map markers, and inject touches at map coordinates. Everything runs on the test thread and
 * drives Robolectric's main looper itself, polling with short real sleeps so results posted from
 * background threads get processed.
 */
package com.beldario.appid552;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.map.MapOsmFragment;
import com.beldario.appid552.start.MainJsonHelper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' shared setup: the city installed as the first run installs it, the map screen started
 * as SplashActivity starts it, and the waits for background work.
 */
public final class MapScreen {

    /**
     * The config from the server stand-in applied by MainJsonHelper, the city database installed
     * with its hash stored as CopyDatabaseService stores it, the offline map zip unzipped into
     * <external>/mobotex/ (StartActivity), the permissions granted and the device in the city.
     */
    public static void installCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostHelper.startServer();
        HostHelper.grantPermissions();
        MyPreferencesManager preferences = new MyPreferencesManager(app);
        JSONObject config;
        // The config is fetched over HTTP from the URL built from Settings, so the server started
        // above must already be running.
        try (InputStream in = new URL(Settings.MAIN_URL2 + Settings.CENTER_MENU + Settings.ID).openStream()) {
            config = (JSONObject) new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
        }
        new MainJsonHelper(app, preferences, Settings.ID).applyMainJson(config, null);
        installDatabase();
        // The hash is stored only after the copy; a config without sqlite_hash throws
        // NullPointerException here.
        preferences.saveStringPreferences("sqlite_hash_" + Settings.ID, config.get("sqlite_hash").toString());
        unzipMap();
        HostHelper.giveLocation(55.7500, 37.6200);
    }

    /**
     * The city database as the first run installs it: the shipped one copied from the assets
     * (MainMenu.copyDatabaseFromAsset) as main552.sqlite.
     */
    public static void installDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // The database is closed right after the copy, so nothing holds the file open when
        // changeDatabase or the app opens it later.
        MainMenu database = new MainMenu(app, new Settings().getDbFileNameIfDbNotExisting(app));
        database.copyDatabaseFromAsset();
        database.closeDatabase();
    }

    /**
     * Changes the installed city database (main552.sqlite) by the given statements.
     */
    public static void changeDatabase(String... statements) {
        // Opens the file by path in read-write mode, runs each statement in the given order with
        // no wrapping transaction, and closes it; with no arguments it only opens and closes the
        // file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("main552.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : statements)
            db.execSQL(statement);
        db.close();
    }

    /**
     * The offline map as the first run installs it: the shipped zip unzipped into
     * <external>/mobotex/ (StartActivity).
     */
    public static void unzipMap() throws Exception {
        File mobotex = new File(Environment.getExternalStorageDirectory(), "mobotex");
        File zip = new File(mobotex, "offlineMap552.zip");
        // The directory must exist before the copy, since Files.copy does not create parent
        // directories.
        mobotex.mkdirs();
        // The asset is first copied to a file because ZipFile reads from a file, not a stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("offlineMap552-v3.zip")) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Entry names resolve against mobotex, so the zip's own folder layout is kept
                // under it.
                File out = new File(mobotex, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are made for every file too, because a zip can list a file before
                    // its folder or leave the folder out.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // Only the temporary zip is removed; the unpacked files stay.
        zip.delete();
    }

    /**
     * The intent SplashActivity starts the map screen with.
     */
    public static Intent splashIntent() {
        // These are the extras SplashActivity adds, so the screen starts down the same path it
        // takes after the splash.
        return new Intent(RuntimeEnvironment.getApplication(), GetDirectionsActivity.class)
                .putExtra("is_need_start_activity", true)
                .putExtra("map_trigger", "offline_map");
    }

    public static ActivityController<GetDirectionsActivity> start(Intent intent) {
        ActivityController<GetDirectionsActivity> controller = Robolectric.buildActivity(GetDirectionsActivity.class, intent).setup();
        // idle runs what the activity's creation posted to the main looper before the controller
        // is handed back.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there).
     */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Allows 20 s of real time. The condition is checked before the first sleep, so one that
        // already holds returns at once; otherwise up to about 400 rounds of a 50 ms sleep plus an
        // idle run before AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * The screen once the map has drawn: no zoom animation, every visible tile rendered, no job
     * waiting and the picture the same over 3 polls (map recipe's MapRenderBase.awaitStableFrame).
     */
    static Bitmap awaitStableFrame(MapActivity activity) throws Exception {
        MapOsmFragment fragment = activity.mapFragment;
        // Reflection opens the fragment's private tile layer and cache, the job queue of
        // mapsforge's TileLayer, and TileRendererLayer.createJob, which gives the same cache key
        // the layer itself uses for a tile.
        java.lang.reflect.Field layerField = MapOsmFragment.class.getDeclaredField("tileRendererLayer");
        layerField.setAccessible(true);
        java.lang.reflect.Field cacheField = MapOsmFragment.class.getDeclaredField("tileCache");
        cacheField.setAccessible(true);
        java.lang.reflect.Field queueField = org.mapsforge.map.layer.TileLayer.class.getDeclaredField("jobQueue");
        queueField.setAccessible(true);
        java.lang.reflect.Method createJob = TileRendererLayer.class.getDeclaredMethod("createJob", org.mapsforge.core.model.Tile.class);
        createJob.setAccessible(true);
        View root = activity.getWindow().getDecorView().getRootView();
        long end = System.currentTimeMillis() + 20000;
        Bitmap last = null;
        int stable = 0;
        while (System.currentTimeMillis() < end && stable < 3) {
            idle();
            Thread.sleep(150);
            // Layer and cache are read again each round, so a replacement made by the fragment is
            // picked up.
            TileRendererLayer layer = (TileRendererLayer) layerField.get(fragment);
            org.mapsforge.map.layer.cache.TileCache cache = (org.mapsforge.map.layer.cache.TileCache) cacheField.get(fragment);
            org.mapsforge.map.model.MapViewPosition position = fragment.mapView.getModel().mapViewPosition;
            // A round is ready only with no zoom animation and every tile of the current view
            // already cached; tiles the map data does not cover are skipped, since no job would
            // ever fill them.
            boolean ready = !position.animationInProgress();
            if (ready) {
                int tileSize = fragment.mapView.getModel().displayModel.getTileSize();
                for (org.mapsforge.core.model.Tile tile : org.mapsforge.map.util.LayerUtil.getTiles(
                        fragment.mapView.getBoundingBox(), position.getZoomLevel(), tileSize)) {
                    if (layer.getMapDataStore().supportsTile(tile)
                            && !cache.containsKey((org.mapsforge.map.layer.queue.Job) createJob.invoke(layer, tile))) {
                        ready = false;
                        break;
                    }
                }
            }
            org.mapsforge.map.layer.queue.JobQueue<?> queue = (org.mapsforge.map.layer.queue.JobQueue<?>) queueField.get(layer);
            // Each round draws the whole decor view into a new bitmap, so the comparison covers
            // the screen rather than only the map.
            Bitmap now = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(now));
            // stable counts consecutive rounds that are ready, with an empty job queue and a
            // drawing equal to the previous one pixel for pixel; any miss resets it to 0. The
            // first round can never count because last is still null, so the soonest exit is the
            // fourth round, after about 600 ms of sleeps.
            stable = ready && queue != null && queue.size() == 0 && last != null && now.sameAs(last) ? stable + 1 : 0;
            last = now;
        }
        // A timeout returns the last drawing rather than failing; it is null only if the loop
        // never ran.
        return last;
    }

    /**
     * The visible texts of a view, in order.
     */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // A view that is not VISIBLE hides its whole subtree, because the recursion stops there.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(texts.length() == 0 ? "" : " ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty())
                    texts.append(texts.length() == 0 ? "" : " | ").append(child);
            }
        return texts.toString();
    }

    /**
     * The list's rows (header and footer included) as their visible texts.
     */
    static ArrayList<String> rows(ListView listView) {
        ArrayList<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        // A null convertView makes a fresh row for every position, so rows off screen are included
        // and none is recycled; a list without an adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, listView)));
        return rows;
    }

    /**
     * The list's row that shows the text, as the adapter makes it (with its listeners).
     */
    static View row(ListView listView, String text) {
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            // contains matches a substring of the joined row text, so the first row containing it
            // is returned.
            if (texts(row).contains(text))
                return row;
        }
        // The error lists every row's text, so a failure shows what the list held.
        throw new AssertionError("no row " + text + " in " + rows(listView));
    }

    static void click(View view) {
        view.performClick();
        // idle runs what the click posted before the caller checks the result.
        idle();
    }

    /**
     * The map's markers (pins) now on the map.
     */
    static ArrayList<Marker> pins(MapView mapView) {
        ArrayList<Marker> pins = new ArrayList<>();
        // Only layers that are MyMarker instances count; other layers on the map are left out.
        for (Layer layer : mapView.getLayerManager().getLayers())
            if (layer instanceof com.beldario.appid552.map_module.MyMarker)
                pins.add((Marker) layer);
        return pins;
    }

    static Marker pin(MapView mapView, double latitude, double longitude) {
        // LatLong equals compares the coordinates exactly, so the given values must match the
        // pin's; no match gives null.
        for (Marker pin : pins(mapView))
            if (pin.getLatLong().equals(new LatLong(latitude, longitude)))
                return pin;
        return null;
    }

    /**
     * Whether the pin shows the drawable.
     */
    static boolean shows(Marker pin, int drawable) {
        // The drawable is converted the same way the pin's picture is, and sameAs also requires
        // equal size and configuration.
        android.graphics.Bitmap expected = AndroidGraphicFactory.getBitmap(AndroidGraphicFactory.convertToBitmap(
                RuntimeEnvironment.getApplication().getResources().getDrawable(drawable)));
        return AndroidGraphicFactory.getBitmap(pin.getBitmap()).sameAs(expected);
    }

    /**
     * A finger on the map at the point (dy pixels above it) for the time, as the user touches it.
     */
    static void touch(MapView mapView, LatLong latLong, int dy, long millis) throws Exception {
        // the map reads a touch on the frame its drawing thread last drew (frameBufferModel), so
        // that frame first shows the map's position, as it does before a user sees the map
        await(() -> mapView.getModel().mapViewPosition.getMapPosition().equals(mapView.getModel().frameBufferModel.getMapPosition()));
        // toPixels maps the coordinates to view pixels from the map's current position, which the
        // wait above has made match what is drawn.
        Point point = mapView.getMapViewProjection().toPixels(latLong);
        long down = SystemClock.uptimeMillis();
        // Subtracting dy moves the touch that many pixels up the screen; down and up share the
        // same down time, so they form one gesture.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y - dy, 0));
        // The looper clock moves by millis between down and up, so the hold time is what tells a
        // tap (50 ms) from a long press (1000 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) point.x, (float) point.y - dy, 0));
        // past the double-tap timeout, so a tap is confirmed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Taps the pin (the middle of its picture, which stands on the point).
     */
    static void tapPin(MapView mapView, Marker pin) throws Exception {
        // For example, a pin picture 40 pixels high is touched 20 pixels above its point.
        touch(mapView, pin.getLatLong(), pin.getBitmap().getHeight() / 2, 50);
    }

    static void longPress(MapView mapView, LatLong latLong) throws Exception {
        // Holds for one second with no offset, longer than the platform's long-press timeout.
        touch(mapView, latLong, 0, 1000);
    }

    /**
     * Lets the views' animations run (a drawer sliding in moves on each drawn frame) for a second.
     */
    static void settle(View root) {
        // One reused bitmap receives every frame, since the drawing is only there to move the
        // animations along and is thrown away.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // 50 steps of 20 ms make up the second, and drawing the root after each step gives
        // animations a frame at each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(frame));
        }
    }

    /**
     * The next activity started of the class (others started meanwhile, such as the start pop-up,
     * are passed over).
     */
    static Intent started(Class<?> activity) {
        // Every intent read here is taken off the queue, including the ones passed over, so a
        // later call cannot see them; intents without a component are skipped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
                return intent;
        // Reaching here means the queue ran empty before any started activity of the class was
        // found.
        throw new AssertionError(activity.getSimpleName() + " not started");
    }
}
