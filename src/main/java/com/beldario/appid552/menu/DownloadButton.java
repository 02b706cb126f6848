/*
 * A button that drives the offline map download from either the settings screen or the map screen.
 * setTypeAndProgress stores a mode ("startDownload", "cancel", "update", or anything else meaning
 * delete) and sets the matching label. setClickBehavior installs a listener that reads the stored
 * mode at click time and calls back into the owning screen, and deleteRecursively removes the map
 * files. setTypeAndProgress must run before the first click, since the listener compares type.
 */
package com.beldario.appid552.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.preferences.SettingsActivity;

import java.io.File;

public class DownloadButton extends Button {

    String type;
    final String logTag = "DownloadButton";

    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * target is tested for the settings screen and activity for the map screen; file is the map
     * file or directory that delete and update remove.
     */
    public void setClickBehavior(final Activity activity, final Object target, final File file) {

        OnClickListener onclickListener = new OnClickListener() {

            SettingsActivity settingsActivity;
            MapActivity downloadActivity;

            public void onClick(View v) {
                // The settings target is tested first. Once one of the two fields is set it stays
                // set in this listener across later clicks, so every click calls back the same
                // screen.
                if (target instanceof SettingsActivity) { //settings
                    settingsActivity = (SettingsActivity) target;
                } else if (activity instanceof MapActivity) { //download
                    downloadActivity = (MapActivity) activity;
                }

                // Delete first asks for confirmation; choosing cancel in the dialog changes
                // nothing.
                if (type.equals("delete")) {
                    final ProgressBar bar = new ProgressBar(activity);
                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    bar.setVisibility(View.GONE);

                    alert.setMessage(activity.getString(R.string.map_delete_offline_map));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(activity);
                            // Clears the saved device map build date, shows the spinner in the
                            // dialog, then removes the files and lets the owning screen refresh
                            // its button state.
                            myPreferencesManager.saveStringPreferences("map_build_date_v3_device", "");
                            bar.setVisibility(View.VISIBLE);
                            deleteRecursively(file);
                            if (settingsActivity != null)
                                settingsActivity.updateVectorButton();
                            else if (downloadActivity != null)
                                downloadActivity.updateVectorButton();
                        }
                    });
                    alert.setView(bar);
                    alert.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();

                } else if (type.equals("startDownload")) {
                    if (settingsActivity != null)
                        settingsActivity.startDownload();
                    else if (downloadActivity != null)
                        downloadActivity.startDownload();
                } else if (type.equals("cancel")) {
                    // The two screens stop the download in different ways: the settings screen
                    // through its download helper with argument 0, the map screen directly. Either
                    // way the button is refreshed afterwards.
                    if (settingsActivity != null)
                        settingsActivity.downloadHelper.stopDownload(0);
                    else if (downloadActivity != null)
                        downloadActivity.stopDownload();

                    if (settingsActivity != null)
                        settingsActivity.updateVectorButton();
                    else if (downloadActivity != null)
                        downloadActivity.updateVectorButton();
                } else if (type.equals("update")) {
                    // Update acts only for the settings screen, removing the old files and
                    // starting a fresh download; from the map screen this click does nothing.
                    if (settingsActivity != null) {
                        deleteRecursively(file);
                        settingsActivity.startDownload();
                    }

                }
            }
        };

        setOnClickListener(onclickListener);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory; a
     * plain file skips the loop and is deleted directly.
     */
    void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Any type other than the three named ones, "delete" included, gets the delete label. In
     * cancel mode the progress follows the cancel text, so 42 gives the cancel label followed by "
     * (42%)".
     */
    public void setTypeAndProgress(String type, int currentProgress) {
        this.type = type;
        Log.d(logTag, "setType= " + this.type);
        if (this.type.equals("startDownload")) {
            setText(getResources().getString(R.string.default_download));
        } else if (this.type.equals("cancel")) {
            setText(getResources().getString(R.string.default_cancel) + " (" + currentProgress + "%" + ")");
        } else if (type.equals("update")) {
            setText(getResources().getString(R.string.renew));
        } else {
            setText(getResources().getString(R.string.default_delete));
        }
    }

    /**
     * The pressed state is added before the wildcard because a StateListDrawable uses the first
     * state that matches, and the wildcard matches every state. Pressed shows LightBlue; every
     * other state shows the given color.
     */
    public void setBackGround(int color) {
        ColorDrawable backGroundColor = new ColorDrawable(color);
        ColorDrawable clickColor = new ColorDrawable(getResources().getColor(R.color.LightBlue));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, clickColor);
        drawable.addState(StateSet.WILD_CARD, backGroundColor);

        // setBackground exists from API 16 (Jelly Bean) on; older devices use
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            setBackground(drawable);
        else
            setBackgroundDrawable(drawable);
    }
}
