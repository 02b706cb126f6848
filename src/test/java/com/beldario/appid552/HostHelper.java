/*
 * Static helpers that set up the Robolectric host for the app under test. startServer must run
 * before anything fetches over HTTP, including completeDownloads, which gets each queued request
 * through the proxy that startServer sets. giveLocation feeds the location manager, and
 * installDownloadManager makes the downloads package present. The two shadow classes change
 * Download Manager and SystemClock behaviour once robolectric.properties names them. The only
 * shared state is port, which keeps the Server started once per JVM.
 */
package com.beldario.appid552;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

import stubs.billing.BillingService;
import stubs.server.Server;

/**
 * The host's parts under Robolectric, for the launcher and the tests: the server stand-in behind
 * the proxy setting, the runtime permissions, the device location, the Download Manager's work,
 * the app's services run and the billing service.
 */
public final class HostHelper {
    /**
     * 0 until Server.start returns a port; it is static, so later tests in the same JVM reuse the
     * running Server.
     */
    static int port;

    /**
     * Starts the server stand-in (once) and points the JVM's http.proxyHost/http.proxyPort at it.
     */
    public static void startServer() throws IOException {
        if (port == 0)
            port = Server.start();
        // HttpURLConnection reads these proxy properties, so plain http URLs go to the local
        // Server; https URLs use the https.* properties and are not redirected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Grants every permission the app's manifest requests, as the user would when asked.
     */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Grants exactly the requested list, so a permission added to the manifest is granted here
        // with no change to this code.
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Installs the system's Download Manager (com.android.providers.downloads), enabled.
     */
    public static void installDownloadManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.providers.downloads";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Puts the device at the point: the last known location of the GPS and network providers,
     * also sent to the listeners registered for them.
     */
    public static void giveLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers get a fix, so a scan of the enabled providers finds one whichever it
        // asks. The current time makes the fix newer than earlier ones under a time comparison
        // such as MyLocationManager's.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Enabled before the fix is simulated, so the provider is listed as enabled and its
            // listeners receive the fix.
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * The Download Manager as on a device (robolectric.properties): a request's total size is -1
     * until its download is done, and the sizes read as int too (Robolectric's cursor gives 0).
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Set before the parent records the request, so a query sees -1 from the start until
            // completeDownloads sets the real size.
            shadowOf(request).setTotalSize(-1);
            return super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // The status column passes through unchanged; any other int read comes from
                    // getLong, so a value over Integer.MAX_VALUE would be cut to an int.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /**
     * SystemClock.sleep as on a device off the main thread (robolectric.properties): the thread
     * waits (Robolectric's only moves its clock, so a polling thread would spin).
     */
    @Implements(SystemClock.class)
    public static class DeviceSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // On the main looper the paused clock advances instead, so due main-thread tasks run
            // without blocking.
            if (Looper.myLooper() == Looper.getMainLooper())
                ShadowPausedSystemClock.sleep(millis);
            else
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupted flag that Thread.sleep cleared, so the caller can
                    // still see the interrupt.
                    Thread.currentThread().interrupt();
                }
        }
    }

    /**
     * Does the Download Manager's work for every request still pending: fetches its URI (through
     * the proxy setting, so from the server stand-in), writes it to the request's destination, marks
     * it successful with its size (or failed), broadcasts ACTION_DOWNLOAD_COMPLETE with its id and
     * runs the main looper so the receivers get it.
     */
    public static void completeDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids are scanned upward from 0, and seen counts the requests found, so the loop ends at
        // the last one. Example: requests with ids 1 and 2 give a count of 2; id 0 is skipped, and
        // the loop stops after id 2.
        for (long id = 0, seen = 0; seen < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null)
                continue;
            seen++;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            // Finished requests are skipped, so a second call neither fetches them again nor
            // broadcasts them again.
            if (shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED)
                continue;
            File destination = new File(shadow.getDestination().getPath());
            // The destination's directories may not exist yet, and Files.copy needs the parent.
            destination.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
            // Any other response code marks the request failed without writing the file. A
            // connection error throws out of the method and leaves later requests pending.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // The total and downloaded sizes both become the written file's length, replacing
                // the -1 that enqueue set.
                shadow.setTotalSize(destination.length());
                shadow.setBytesSoFar(destination.length());
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            connection.disconnect();
            // Sent for failures too, so receivers must check the status themselves.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Broadcasts are queued, so idling the main looper delivers them before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app's service the intent names as Android would, to the end of its work: an
     * IntentService's onHandleIntent, another service's start command.
     */
    public static void runService(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly; a class that is not a Service makes
        // asSubclass throw ClassCastException.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type))
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        else
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Makes bindService with the intent com.android.vending.billing.InAppBillingService.BIND
     * connect to the billing stand-in, and returns it (a test may add a purchase to it).
     */
    public static BillingService bindBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // setupService creates the service and runs its onCreate.
        BillingService service = Robolectric.setupService(BillingService.class);
        // The binder is taken once here from onBind; any bindService call with a matching intent
        // receives it under this component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", BillingService.class.getName()), service.onBind(intent));
        return service;
    }
}
