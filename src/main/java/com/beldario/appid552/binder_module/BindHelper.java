/*
 * Helpers over the relations list, a JSON array stored as relations.json in the app's files
 * directory. loadRelations parses it. populateRelations finds the first relation whose rectangle
 * contains a map position and adds a card for it to the map screen. openRegion and openAppPage log
 * analytics and navigate. populateRelations posts all view work to the UI thread, so it may run on
 * a worker thread. isWithinMapBorders parses the map rectangle from preferences and keeps it in
 * the border fields across calls.
 */
package com.beldario.appid552.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class BindHelper {

    Object cachedRelations = null;
    //map rectangle
    double borderLeft = 0;
    double borderBottom = 0;
    double borderRight = 0;
    double borderTop = 0;

    /**
     * Returns the org.json.simple parse result, or null when the file is missing or unreadable or
     * fails to parse; each failure is only logged.
     */
    public Object loadRelations(SubActivity activity) {
        Object result = null;

        if (cachedRelations != null) {
            result = cachedRelations;
        } else
        {
            String filePath = activity.getFilesDir().getAbsolutePath() + "/relations.json";
            String relations;

            try {
                relations = FileUtils.readFileToString(new File(filePath));
            } catch (IOException e) {
                Log.d("BindHelper", "File read failed: " + e.toString());
                return result;
            }

            org.json.simple.parser.JSONParser p = new org.json.simple.parser.JSONParser();
            try {
                result = p.parse(relations);
            } catch (org.json.simple.parser.ParseException e) {
                Log.d("BindHelper", "File parse failed: " + e.toString());
            }
        }

        return result;
    }

    /**
     * The display name is stored under a per-id key that RegionNameAdapter reads back for its
     * rows. appId becomes the stored APP_ID and is added to the clicked set, then StartActivity
     * opens with the "is_need_easymap_activity" extra set.
     */
    public void openRegion(SubActivity activity, MyPreferencesManager preferences, String appId, String appName, BindTarget bindTarget) {
        // The event label is "item click" when opened from the binder list and "map click"
        // otherwise.
        activity.sendEvent("region", bindTarget.equals(BindTarget.BinderModule) ? "item click" : "map click", "ID = " + appId);

        // A null name keeps any name saved earlier for this id.
        if (appName != null)
            preferences.saveStringPreferences("region_bind_activity_name_" + appId, appName);
        preferences.saveStringPreferences("APP_ID", appId);

        //save the click
        Set<String> saveClick = preferences.loadStringSet("region_click_id");
        // A new set starts when none is stored; because it is a set, clicking the same id twice
        // stores it once.
        if (saveClick == null) saveClick = new HashSet<>();
        saveClick.add(appId);
        preferences.saveStringSet("region_click_id", saveClick);

        Intent intent = new Intent(activity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        activity.startActivity(intent);
    }

    /**
     * Tries the store app's market scheme first and falls back to the store web page in a browser
     * when no activity handles it.
     */
    public void openAppPage(SubActivity activity, String appId) {
        activity.sendEvent("relations", "open app", appId);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * coordinate_1 and coordinate_3 are the west and east longitude bounds; coordinate_2 and
     * coordinate_4 are the south and north latitude bounds, all exclusive. For example, a relation
     * with 10, 40, 20, 50 matches latitude 45, longitude 15 but not longitude 20. The container is
     * cleared even when no relation matches.
     */
    public void populateRelations(final MapActivity activity, final ViewGroup container, double latitude, double longitude, MyPreferencesManager preferences) {
        double placeLatitude = latitude;
        double placeLongitude = longitude;

        Log.d("BindHelper", "start add");
        Object relationsData = loadRelations(activity);
        if (relationsData != null) {
            // Both UI steps go through runOnUiThread in the same order, so the clear always comes
            // before the added card.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.prepareRelationsContainer();
                    container.removeAllViews();
                }
            });

            // The file must hold a top-level JSON array; any other type fails this cast.
            org.json.simple.JSONArray relations = (org.json.simple.JSONArray) relationsData;
            for (int i = 0; i < relations.size(); i++) {
                final org.json.simple.JSONObject relation = (org.json.simple.JSONObject) relations.get(i);
                if (relation != null) {
                    Object objCoordinate1 = relation.get("coordinate_1");
                    Object objCoordinate2 = relation.get("coordinate_2");
                    Object objCoordinate3 = relation.get("coordinate_3");
                    Object objCoordinate4 = relation.get("coordinate_4");

                    if (objCoordinate1 != null && objCoordinate2 != null && objCoordinate3 != null && objCoordinate4 != null) {
                        // Going through toString accepts coordinates stored either as JSON numbers
                        // or as numeric strings.
                        double coordinate1 = Double.valueOf(objCoordinate1.toString());
                        double coordinate2 = Double.valueOf(objCoordinate2.toString());
                        double coordinate3 = Double.valueOf(objCoordinate3.toString());
                        double coordinate4 = Double.valueOf(objCoordinate4.toString());

                        if (coordinate1 < placeLongitude && coordinate3 > placeLongitude && coordinate2 < placeLatitude && coordinate4 > placeLatitude) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View item = activity.getLayoutInflater().inflate(R.layout.offline_map_relation, null);
                                    TextView name = (TextView) item.findViewById(R.id.offline_map_relation_name);
                                    Object objName = relation.get("name");
                                    if (objName != null) {
                                        String appName = objName.toString();
                                        name.setText(appName);

                                        Object objId = relation.get("id");
                                        if (objId != null) {
                                            // The id is appended to the package prefix to form the
                                            // app opened in the store; for example, id 35 gives
                                            // com.beldario.appid35.
                                            final String id = objId.toString();

                                            ((Button) item.findViewById(R.id.offline_map_relation_button)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openAppPage(activity, "com.beldario.appid" + id);
                                                }
                                            });
                                            container.addView(item);
                                        }
                                    }
                                }
                            });

                            // The loop stops at the first containing relation even if its card is
                            // then skipped for a missing name or id.
                            break; //add only first app
                        }
                    }
                }
            }
            Log.d("BindHelper", "end add");

        }
    }

    /**
     * Each border is parsed only while its field is still 0, so once set it is kept for this
     * helper's lifetime. An empty, missing or malformed string leaves it at 0.
     */
    public boolean isWithinMapBorders(double latitude, double longitude, MyPreferencesManager preferences) {
        String borderLeftStr = preferences.loadStringPreferences("map_border_left");
        String borderBottomStr = preferences.loadStringPreferences("map_border_bottom");
        String borderRightStr = preferences.loadStringPreferences("map_border_right");
        String borderTopStr = preferences.loadStringPreferences("map_border_top");

        if (borderLeft == 0 && borderLeftStr != null && !borderLeftStr.equals(""))
            try {
                borderLeft = Double.parseDouble(borderLeftStr);
            } catch (NumberFormatException e) {
                borderLeft = 0;
            }

        if (borderBottom == 0 && borderBottomStr != null && !borderBottomStr.equals(""))
            try {
                borderBottom = Double.parseDouble(borderBottomStr);
            } catch (NumberFormatException e) {
                borderBottom = 0;
            }

        if (borderRight == 0 && borderRightStr != null && !borderRightStr.equals(""))
            try {
                borderRight = Double.parseDouble(borderRightStr);
            } catch (NumberFormatException e) {
                borderRight = 0;
            }

        if (borderTop == 0 && borderTopStr != null && !borderTopStr.equals(""))
            try {
                borderTop = Double.parseDouble(borderTopStr);
            } catch (NumberFormatException e) {
                borderTop = 0;
            }

        // All bounds are exclusive: with left 10, right 20, bottom 40 and top 50, the point at
        // latitude 45, longitude 15 is inside, and latitude 50 is not. With all borders 0 nothing
        // is inside.
        return borderLeft < longitude && longitude < borderRight && latitude > borderBottom && latitude < borderTop;
    }
}
