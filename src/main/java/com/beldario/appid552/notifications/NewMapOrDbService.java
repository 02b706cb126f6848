/*
 * Fetches JSON from the settings' menu URL and lets MainJsonHelper apply it. It then compares
 * server and device build dates held in preferences, and posts a notification when the map, or
 * failing that the database, differs. onHandleIntent must run first, because it creates the
 * preferences manager and helper that makeRequest and checkUpdateAvailability use. The
 * notification opens SettingsActivity with an is_from_service flag. The show_notifications extra
 * lets the caller suppress it.
 */
package com.beldario.appid552.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.preferences.SettingsActivity;
import com.beldario.appid552.start.MainJsonHelper;

import java.io.IOException;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {

    MyPreferencesManager preferences;

    MainJsonHelper mapDataUpdater;

    boolean showNotifications = true;

    public NewMapOrDbService() {
        super("NewMapOrDbService");
    }

    private void checkUpdateAvailability() {

        String newMapBDate = preferences.loadStringPreferences("map_build_date_v3_server");
        String userMapBDate = preferences.loadStringPreferences("map_build_date_v3_device");

        // The map takes priority. When its device date is empty or differs from the server's, only
        // the map notice is posted and the database dates are not compared.
        if (userMapBDate.isEmpty() || !newMapBDate.equals(userMapBDate)) {
            if (showNotifications) {
                notifyUpdateNeeded(getString(R.string.new_offline_map_is_available));
            }
        }else {

            newMapBDate = preferences.loadStringPreferences("db_build_date_server");
            userMapBDate = preferences.loadStringPreferences("db_build_date_device");

            // The database notice is reached only when the map dates match, so at most one notice
            // is posted per run.
            if (userMapBDate.isEmpty() || !newMapBDate.equals(userMapBDate)) {

                if (showNotifications) {
                    notifyUpdateNeeded(getString(R.string.new_version_db_is_available));
                }

            }
        }
    }

    private void  makeRequest(String requestUrl){

        try {
            OkHttpClient client = new OkHttpClient();

            Response responses = client.newCall(new Request.Builder()
                    .url(requestUrl)
                    .build()).execute();
            // The body is read before the status check, so failed responses are also consumed;
            // only a successful one is parsed and applied.
            String dataJSON = responses.body().string();

            if (responses.isSuccessful()) {

                JSONParser _parser = new JSONParser();

                mapDataUpdater.applyMainJson(_parser.parse(dataJSON), null);

            } else {
                // Request not successful
            }

        } catch (IOException e) {
            // Network and parse failures are reported to Flurry and otherwise skipped, so the
            // method still goes on to the date check.
            FlurryAgent.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (ParseException e){
            FlurryAgent.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }


        // This check runs after both success and failure, so a failed download still compares
        // whatever dates preferences already hold.
        checkUpdateAvailability();
    }

    private void showNotification(String argText, String argTitle,
                                  Intent argActivity) {

        // the launch flag goes on the intent; the last argument takes PendingIntent flags
        PendingIntent contentIntent = PendingIntent.getActivity(this, 123234,
                argActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

        // NotificationManager
        NotificationManager manager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationBuilder
        Resources res = getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Uri notificationSoundURI = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon = getNotificationIcon();

        // The title starts as the generic info_error string and is replaced below when argText is
        // given. argText also serves as the ticker.
        builder.setContentIntent(contentIntent)
                .setSmallIcon(icon).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setTicker(argText)
                .setSound(notificationSoundURI)
                .setContentTitle(res.getString(R.string.info_error));

        if (argText != null) {
            builder.setContentTitle(argText);
        }
        // argTitle fills the body line, not the title. notifyUpdateNeeded passes the
        // touch-to-renew prompt here.
        if (argTitle != null) {
            builder.setContentText(argTitle);
        }

        Notification notification = builder.build();

        // The fixed id 345 makes a later notice replace the earlier one instead of stacking.
        manager.notify(345, notification);
    }

    private int getNotificationIcon() {
        // From Lollipop on, a separate drawable is used for the small icon; earlier versions use
        // the app icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.offline_map_sil : R.drawable.icon;
    }

    private void notifyUpdateNeeded(String text) {

        Log.d("NewMapOrDbService", "needUpdateFromService");

        Intent activity = new Intent(this, SettingsActivity.class);

        activity.putExtra("is_from_service", true);

        showNotification(text, getString(R.string.touch_to_renew), activity);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Notifications are shown when the extra is absent, as with the plain intent that
        // AlarmReceiver sends.
        this.showNotifications = intent.getBooleanExtra("show_notifications", true);

        preferences = new MyPreferencesManager(this);

        String appId = new Settings().getAppId(this);
        mapDataUpdater = new MainJsonHelper(this, preferences, appId);

        Settings set = new Settings();
        String menuUrl = set.getCenterMenuUrl(NewMapOrDbService.this);


        // IntentService runs onHandleIntent on a worker thread, so the blocking execute call in
        // makeRequest stays off the main thread.
        makeRequest(menuUrl);
    }

}
