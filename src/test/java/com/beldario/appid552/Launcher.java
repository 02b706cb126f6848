/*
 * Drives the app from its launcher intent through whatever activities, permission requests,
 * dialogs and services it starts, printing each step, until the map screen is up. start prepares
 * the host through HostHelper and hands the launcher intent to run. It then prints the texts that
 * texts collects from the final screen's view tree and saves a settled frame from
 * MapScreen.awaitStableFrame as a PNG. run is a polling loop: each pass builds the pending
 * activity, answers its newest permission request and the latest dialog, and lets downloads and
 * started services run. It then advances the main looper and takes the next started activity from
 * the application's shadow.
 */
package com.beldario.appid552;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid552.activities.MapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start as on a device (README: mvn -q test -Dtest=Launcher): the host's parts through
 * HostHelper, SplashActivity started from the launcher intent, each activity and service the app
 * starts started in turn, the user's "yes" to each dialog; it prints what happens, the visible
 * texts of the screen it ends on, and writes that screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All three host calls come before run, so the first activity built already finds them in
        // place.
        HostHelper.startServer();
        HostHelper.installDownloadManager();
        HostHelper.giveLocation(55.75, 37.62);
        // The intent is the one the package manager reports for the launcher, and one minute is
        // the limit for reaching the map screen.
        Activity screen = run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 60000);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView()))
            System.out.println("  " + text);
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument 100 has no effect on PNG, which is lossless.
            MapScreen.awaitStableFrame((MapActivity) screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png);
    }

    /**
     * Starts the intent and follows the app until an activity of the map screen is shown (or the
     * time is up): returns the last activity started.
     */
    public static Activity run(Intent intent, long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // screen stays null until the first app activity is built, then holds the last one built,
        // which is what a timeout returns.
        Activity screen = null;
        // getLastRequestedPermission keeps returning the same request on later passes, so
        // comparing by identity with the one already answered stops it being granted again every
        // pass.
        ShadowActivity.PermissionsRequest answered = null;
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            // An intent without a component, or one aimed at another package, cannot be built as
            // an app activity here, so it is only logged and the previous screen stays current.
            if (intent != null && (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName()))) {
                System.out.println("not an activity of the app: " + intent);
            } else if (intent != null) {
                System.out.println("activity " + intent.getComponent().getShortClassName());
                // setup runs create, start, postCreate, resume and visible, so whatever the
                // activity requests or shows on the way is recorded before the checks below.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // The walk ends as soon as a MapActivity is built, without answering anything that
                // screen requests.
                if (screen instanceof MapActivity)
                    return screen;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            if (request != null && request != answered) {
                System.out.println("permissions granted: " + Arrays.toString(request.requestedPermissions));
                // The host grant goes in before the callback, so a later permission check also
                // finds the permissions granted; every requested permission is answered as
                // granted.
                HostHelper.grantPermissions();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                answered = request;
            }
            // Only the most recently created dialog is checked; if it is still showing on the next
            // pass, its positive button is clicked again.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog \"" + shadowOf(dialog).getMessage() + "\": " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            HostHelper.completeDownloads();
            // The queue is drained fully each pass, so services started by the activity or the
            // dialog click above run before the looper advances.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                // Only the app's own services are on the device (not e.g. Google Analytics').
                if (!app.getPackageName().equals(service.getComponent().getPackageName()))
                    continue;
                System.out.println("service " + service.getComponent().getShortClassName());
                HostHelper.runService(service);
            }
            // idleFor moves the looper clock 100 ms and runs what comes due, so the app's posted
            // delays pass without real waiting; the 50 ms real sleep gives background threads time
            // to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // When nothing new was started this is null, and the next pass builds nothing and only
            // rechecks the current screen.
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Reached only when time runs out: the result can be a screen other than MapActivity, or
        // null if no app activity was built.
        return screen;
    }

    /**
     * The texts shown on the screen, one per visible TextView.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown requires the view and all its ancestors to be visible, so texts inside hidden
        // containers are left out; empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Children are walked depth-first in index order, so a parent's own text comes before its
        // children's.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
