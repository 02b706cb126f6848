/*
 * Holds the app's fixed ids, server URLs, analytics keys and feature switches. It also builds the
 * main-menu URL and the name of the main SQLite database file. Those two methods combine the
 * constants with the app id. When the file for the current id is missing, the database name falls
 * back to an id saved in preferences.
 */
package com.beldario.appid552.helper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Settings {
    public static final String ADMOB_FOR_MAP = "YOUR_ADMOB_AD_UNIT_ID";

    public static final String MAIN_URL = "http://mt.example";
    public static final String MAIN_URL2 = "http://api.mt.example";
    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
   /**
    * The language code is taken from the default Locale once, when the class is initialised. The
    * query ends at "appId=", so the id is appended after it.
    */
   public static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang="+Locale.getDefault().getLanguage()+"&appId=";
   public static final String LEFT_MENU = "/api.php?action=getLeftMenu&lang="+Locale.getDefault().getLanguage()+"&appId=";

    public static final String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_OFFLINE_MAPS_KEY";
    public static final String ANALYTICS_FOR_GUIDE = "UA-XXXXXXXX-3";
    public static final String ANALYTICS_FOR_SERVICES = "UA-XXXXXXXX-4";
    public static final String ANALYTICS_FOR_REMINDERS = "UA-XXXXXXXX-5";
    public static final String ANALYTICS_FOR_EASYMAP = "UA-XXXXXXXX-2";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-XXXXXXXX-6";
    public static final String ANALYTICS_FOR_TOURISTS = "UA-XXXXXXXX-7";
    public static final String ANALYTICS_FOR_RESIDENTS = "UA-XXXXXXXX-8";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-XXXXXXXX-9";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-XXXXXXXX-10";
    public static final String FLURRY_GUIDE = "YOUR_FLURRY_GUIDE_KEY";
    public static final String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_GUIDE_SEPARATE_KEY";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-XXXXXXXX-11";
    public static final String ID = "552";
    public static final String MAP_SKU = "offline_map_access552";
    public static final String MAP_SKU_SALE = "offline_map_access_sale";

    public static final boolean SHOW_OFFLINE_MAP = true;
    public static final boolean isLoadImagesFromWeb = true;
    public static final boolean isUserCanChangeId = false;
    public static final boolean isEasyMap = true;
    public static final int USER_DB_VERSION = 5;

    /**
     * The context is not used. With an English locale this gives MAIN_URL2 +
     * "/api.php?action=getMainMenuV2&lang=en&appId=552".
     */
    public String getCenterMenuUrl(Context context) {
        return MAIN_URL2 + CENTER_MENU + ID;
    }

    /**
     * Always returns the constant ID, whatever the context.
     */
    public String getAppId(Context context) {
        return ID;
    }

    /**
     * For this app id it gives "main552.sqlite", without checking whether the file exists.
     */
    public String getDbFileNameIfDbNotExisting(Context context) {
        return "main" + getAppId(context)+ ".sqlite";
    }

    /**
     * Looks in the app's databases directory, the parent of user_db.sqlite's path, for the current
     * app's file. If it is absent, it logs two Flurry events and builds the name from the APP_ID
     * preference, so a stored "17" gives "main17.sqlite". type is used only in the logged text.
     */
    public String getDbFileName(Context context, String type) {
        String newDbName = "";
        String appId = getAppId(context);
        String userDB = context.getDatabasePath("user_db.sqlite").getParent();
        String newDbPathName = userDB+"/main" + appId+ ".sqlite";
        if (new File(newDbPathName).exists()) {
            newDbName = "main" + appId + ".sqlite";
        }

        else {
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("newDbName isn't exist", "appId = " + appId + ", type = " + type);
            FlurryAgent.logEvent("db manage", articleParams);

            MyPreferencesManager mPreferencesManager = new MyPreferencesManager(context);
            String oldDbId = mPreferencesManager.loadStringPreferences("APP_ID");

            Map<String, String> articleParams2 = new HashMap<String, String>();
            articleParams2.put("newDbName isn't exist 2", "appId = " + oldDbId + ", type = " + type);
            FlurryAgent.logEvent("db manage", articleParams2);
            newDbName = "main" + oldDbId + ".sqlite";
        }

        return newDbName;
    }
}
