/*
 * Turns the app's startup JSON into saved settings and then decides how startup continues.
 * loadMainJson takes the JSON from a cache file in internal storage. If there is no cache and no
 * stored database hash, it reads a bundled per-language asset instead. applyMainJson rewrites the
 * cache and copies many keys into preferences. It then compares the server database hash with the
 * stored one and either opens the main screen or goes through showUpdateDialog and ensureDatabase
 * to offer a download or use the bundled database. The fields sqliteHash and dbSize carry values
 * from the parsed JSON into that decision.
 */
package com.beldario.appid552.start;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.beldario.appid552.R;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;
import com.beldario.appid552.theme.ThemeColor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.simple.parser.ParseException;
import org.apache.commons.io.FileUtils;

public class MainJsonHelper {
    final String logTag = "MainJsonHelper";
    MyPreferencesManager preferences;
    /**
     * Set only when the JSON has a sqlite_hash key, so it keeps its previous value (null at first)
     * across calls on the same instance.
     */
    String sqliteHash;
    /**
     * Appended to both the cache file name and the sqlite_hash_ preference key, so each suffix
     * keeps its own cached JSON and hash.
     */
    String fileSuffix = "";
    /**
     * Server database size from sqlite_size; it stays 0 when the key is missing, empty or not
     * numeric, and 0 makes showUpdateDialog skip the download offer.
     */
    float dbSize = 0;
    Context context;
    /**
     * Holds the dialog shown when no database exists yet, so its button handlers can dismiss it.
     */
    AlertDialog dialog;

    public MainJsonHelper(Context context, MyPreferencesManager preferences, String file_suffix) {
        this.context = context;
        this.preferences = preferences;
        fileSuffix = file_suffix;
    }

    /**
     * Makes sure a usable database exists without downloading one. It copies the database from
     * assets when the table check fails, then checks again. On success it opens the main screen;
     * otherwise it hands back to the activity's own ensureDatabase. The database is closed in both
     * cases.
     */
    private void ensureDatabase(StartActivity activity) {
        MainMenu database_menu = new MainMenu(context, new Settings().getDbFileName(context, logTag));
        if (!database_menu.isTableExistsWithoutCreating()){
            database_menu.copyDatabaseFromAsset();
        }
        // The second check is needed because the asset copy can fail, leaving no table.
        if (database_menu.isTableExistsWithoutCreating()) {
            logFlurryEvent("start", "main json", "db exist, copied");
            if (activity != null) {
                activity.launchMainActivity();
            }
        } else {
            if (activity != null) {
                activity.ensureDatabase();
            }
        }
        database_menu.closeDatabase();
    }

    /**
     * Reached only when the stored hash is empty or differs from the server hash. It marks the
     * database as needing an update before anything else, and it does nothing more if the activity
     * has already navigated away.
     */
    private void showUpdateDialog(final StartActivity activity, final float dbSize, final String sqliteName, String currentHash) {
        preferences.saveIntPreferences("is_db_need_update", 1);
        if (!activity.navigated ) {
            // A download is offered only when the JSON gave both a nonzero size and a database
            // URL; otherwise the activity falls back to ensureDatabase.
            if ((dbSize != 0) && (!sqliteName.equals(""))) { //we have update details
                // A non-empty stored hash means an older database is installed, so Cancel can open
                // the main screen with it instead of downloading.
                if (!currentHash.equals("")) { //it means, that there is some db we can use before downloading new one
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.database_available_for_use));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.downloadDatabase( dbSize, sqliteName );
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.default_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.launchMainActivity();
                                }
                            });
                    builder.setCancelable(false);
                    builder.show();
                } else { //no db, ensure dialog
                    //have internet, then dialog!
                    if (isNetworkAvailable()) {
                        // With no installed database but a network, the user chooses between
                        // downloading and skipping; skipping copies the bundled database through
                        // ensureDatabase.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.download_poi));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // This dismisses the field dialog, assigned by builder.show() below.
                                dialog.dismiss();
                                activity.downloadDatabase( dbSize, sqliteName );
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.start_skip_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainJsonHelper.this.dialog.dismiss();
                                ensureDatabase(activity);
                            }
                        });
                        builder.setCancelable(false);
                        // The result of show() is stored so both buttons can dismiss this dialog
                        // through the field.
                        dialog = builder.show();
                    } else {
                        // Without a network no download is offered, and the bundled database is
                        // used directly.
                        ensureDatabase(activity);
                    }
                }
            } else {
                activity.ensureDatabase();
            }
        }
    }

    // Инициируем передачу версии аккаунта и url-а обновления активити
    private void putUpdateExtras(StartActivity activity, int versionServer, String updateUrl) {
        // The extras go on the activity's mainIntent, so they reach the main screen only if that
        // intent is launched afterwards.
        if (activity != null) {
            activity.mainIntent.putExtra("update_url", updateUrl);
            activity.mainIntent.putExtra("account_version", versionServer);
        }
    }

    /**
     * The cache lives under the app's internal files directory, for example main_json_ plus the
     * suffix inside mobotex/data.
     */
    private File jsonCacheFile() {
        return new File(context.getFilesDir(), "mobotex/data/main_json_" + fileSuffix);
    }

    private void writeJsonCache(String content) {
        try {
            // Commons IO creates missing parent directories here; a write failure is only logged,
            // and the previous cache file, if any, stays.
            FileUtils.writeStringToFile(jsonCacheFile(), content);
        } catch (IOException e) {
            Log.d(logTag, "File write failed: " + e.toString());
        }
    }

    /**
     * Returns null both when the cache file cannot be read and when its text is not valid JSON, so
     * callers cannot tell the two apart.
     */
    private Object readJsonCache() {
        String result;
        try {
            result = FileUtils.readFileToString(jsonCacheFile());
        } catch (IOException e) {
            Log.d(logTag, "File read failed: " + e.toString());
            return null;
        }

        org.json.simple.parser.JSONParser json_parser = new org.json.simple.parser.JSONParser();
        try {
            return json_parser.parse(result);
        } catch (ParseException ignored) {}
        return null;
    }

    /**
     * Returns true whenever the connectivity service reports an active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null)
            return true; //есть интернет
        else
            return false; //нет интернета
    }

    /*
    Объект с параметрами берём из кэш файла,
    если нет кэш файла и нет хэша, то берём из assets
     */
    public Object loadMainJson() {
        logFlurryEvent("start", "main json", "finish download success object==null");
        // A cached JSON always wins, and the asset fallback below runs only when this is null.
        Object obj = readJsonCache();

        if (obj == null) {
            String sqlite_hash = "sqlite_hash_" + fileSuffix;
            // With a stored hash a database was already installed, so null is returned and
            // applyMainJson takes its obj == null path instead of reading the asset.
            if (!preferences.loadStringPreferences(sqlite_hash).equals("")) {
                logFlurryEvent("start", "main json", "finish download success object==null have data");
                Log.d(logTag, "finish download success object==null have data");
            } else {
                logFlurryEvent("start", "main json", "finish download success object==null no data");
                BufferedReader reader = null;
                try {
                /*
                Получаем json файл в дирректории assets из строки, и разбиваем его на json объект
                */
                    String language = Locale.getDefault().getLanguage();
                    // Only these nine language codes have their own asset folder, and any other
                    // locale falls back to en; for example Ukrainian "uk" becomes
                    // en/main_json.txt.
                    if (!language.equals("ru") && !language.equals("de") && !language.equals("fr") && !language.equals("es") &&
                            !language.equals("pt") && !language.equals("it") && !language.equals("ja") && !language.equals("zh") &&
                            !language.equals("ko")) {
                        language = "en";
                    }
                    language = language + "/main_json.txt";

                    AssetManager assetManager = context.getAssets();
                    InputStream input = assetManager.open(language);
                    reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which is enough for JSON because line
                    // breaks between tokens are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String jsonText = builder.toString();
                /*
                Разбираем строку в json объект
                 */
                    org.json.simple.parser.JSONParser json_parser = new org.json.simple.parser.JSONParser();
                    // If reading or parsing fails, obj stays null and the failure is only logged.
                    obj = json_parser.parse(jsonText);
                } catch (IOException e) {
                    Log.d(logTag, "IOException");
                    logFlurryEvent("start", "main json", "finish download success object==null IOException");
                } catch (ParseException e) {
                    Log.d(logTag, "ParseException");
                    logFlurryEvent("start", "main json", "finish download success object==null ParseException");
                } finally {
                    try {
                        if (reader != null) reader.close();
                    } catch (IOException e) {
                        Log.d(logTag, "IOException 2");
                        logFlurryEvent("start", "main json", "finish download object==null success IOException 2");
                    }
                }
            }
        }

        return obj;
    }

    /*
    Перезаписываем кэш файл с json-ом и сохраняем параметры из него
     */
    public void applyMainJson(Object obj, StartActivity activity) {
        // The object must be a JSON object at the top level, because it is cast without a check.
        if (obj != null) {
            logFlurryEvent("start", "main json", "parse object!=null");
            org.json.simple.JSONObject json = (org.json.simple.JSONObject)obj;

            // The cache is rewritten before anything else, so the next loadMainJson sees this JSON
            // even if a later step throws.
            writeJsonCache(json.toJSONString());

            //ImageLoader
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The shared image loader is initialised only once, and later calls reuse the existing
            // instance.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            }
            DisplayImageOptions options;
            //Опции для получения изображений
            options = new Builder()
                        .cacheInMemory(true)
                        .build();

            // The ImageView is never added to a layout; it only serves as a target so displayImage
            // downloads the banner into the memory cache.
            ImageView topBanner = new ImageView(context);

            // Версия аккаунта с сервера
            int accVersionServer = 0;

            // A stored value of 0 means no account version has been saved yet.
            int accVersionPref = preferences.loadIntPreferences("account_version");

            Object accVer = json.get("account_version");
            if (accVer != null) {
                accVersionServer = Integer.valueOf(accVer.toString());
            }

            // The first run stores the server version. Later runs only pass a higher version to
            // the activity and do not update the stored one. For example, stored 3 and server 5
            // put 5 and update_url in the intent while 3 stays stored.
            if (accVersionPref == 0) {
                preferences.saveIntPreferences("account_version", accVersionServer);
            } else if (accVersionServer > accVersionPref) {
                // Если версия на сервере больше версии в памяти, то записываем в интент
                putUpdateExtras(activity, accVersionServer, json.get("update_url").toString());
            }

            // Only the string 1 counts as having a guide, and any other present value stores 0.
            Object isHaveGuide = json.get("isset_routers");
            if (isHaveGuide != null ) {
                if (isHaveGuide.toString().equals("1")) {
                    preferences.saveIntPreferences("is_have_guide", 1);
                } else {
                    preferences.saveIntPreferences("is_have_guide", 0);
                }
            }
            Object banner_author = json.get("banner_author");
            if (banner_author != null) {
                preferences.saveStringPreferences("banner_author", banner_author.toString());
            }
            Object banner_url = json.get("banner_url");
            if (banner_url != null) {
                preferences.saveStringPreferences("top_banner_url", banner_url.toString());
                imageLoader.displayImage(banner_url.toString(), topBanner, options);
            }
            Object default_language = json.get("default_language");
            if (default_language != null) {
                preferences.saveStringPreferences("start_default_language", default_language.toString());
            }
            Object map_borders = json.get("map_borders");
            if (map_borders != null) {
                // The map_borders corners are stored as edges: ca_left_up as left, ca_left_down as
                // bottom, ca_right_down as right and ca_right_up as top.
                Object left = ((org.json.simple.JSONObject)map_borders).get("ca_left_up");
                if (left != null) {
                    preferences.saveStringPreferences("map_border_left", left.toString());
                }
                Object bottom = ((org.json.simple.JSONObject)map_borders).get("ca_left_down");
                if (bottom != null) {
                    preferences.saveStringPreferences("map_border_bottom", bottom.toString());
                }
                Object right = ((org.json.simple.JSONObject)map_borders).get("ca_right_down");
                if (right != null) {
                    preferences.saveStringPreferences("map_border_right", right.toString());
                }
                Object top = ((org.json.simple.JSONObject)map_borders).get("ca_right_up");
                if (top != null) {
                    preferences.saveStringPreferences("map_border_top", top.toString());
                }
            }

            Object pop_up_items = json.get("pop_up_items");
            if (pop_up_items != null) {
                // Every entry becomes an AppItem. A missing title, subtitle or uri becomes an
                // empty string, a missing or non-numeric type becomes 0, and null entries are
                // skipped.
                org.json.simple.JSONArray arrayJson = (org.json.simple.JSONArray)pop_up_items;
                ArrayList<AppItem> items = new ArrayList<>();
                for (int i = 0; i < arrayJson.size(); i++) {
                    Object itemData = arrayJson.get(i);
                    if (itemData != null) {
                        org.json.simple.JSONObject einzel = (org.json.simple.JSONObject) itemData;
                        String title = "";
                        if (einzel.get("title") != null) {
                            title = einzel.get("title").toString();
                        }
                        String subtitle = "";
                        if (einzel.get("subtitle") != null) {
                            subtitle = einzel.get("subtitle").toString();
                        }
                        String uri = "";
                        if (einzel.get("uri") != null) {
                            uri = einzel.get("uri").toString();
                        }
                        int type = 0;
                        if (einzel.get("type") != null) {
                            try {
                                type = Integer.valueOf(einzel.get("type").toString());
                            } catch (NumberFormatException ignore) {}
                        }
                        AppItem item = new AppItem(title, subtitle, uri, type, 0);
                        items.add(item);
                    }
                }
                // The list replaces any earlier one under this key in the default shared
                // preferences.
                savePopUpItems(items, "pop_up_items");
            }

            Object pop_game_items = json.get("pop_up_game_items");
            if (pop_game_items != null) {
                org.json.simple.JSONArray arrayJson = (org.json.simple.JSONArray)pop_game_items;
                ArrayList<AppItem> items = new ArrayList<>();
                for (int i = 0; i < arrayJson.size(); i++) {
                    Object itemData = arrayJson.get(i);
                    if (itemData != null) {
                        org.json.simple.JSONObject einzel = (org.json.simple.JSONObject) itemData;
                        String title = "";
                        if (einzel.get("title") != null) {
                            title = einzel.get("title").toString();
                        }
                        String subtitle = "";
                        if (einzel.get("subtitle") != null) {
                            subtitle = einzel.get("subtitle").toString();
                        }
                        String uri = "";
                        if (einzel.get("uri") != null) {
                            uri = einzel.get("uri").toString();
                        }
                        int type = 0;
                        if (einzel.get("type") != null) {
                            try {
                                type = Integer.valueOf(einzel.get("type").toString());
                            } catch (NumberFormatException ignore) {}
                        }
                        AppItem item = new AppItem(title, subtitle, uri, type, 0);
                        items.add(item);
                    }
                }
                // These items come from pop_up_game_items in the JSON but are stored under
                // pop_game_items.
                savePopUpItems(items, "pop_game_items");
            }


            Object offlineMap = json.get("offlineMap");
            // An empty string value for offlineMap is skipped; any other value must be a JSON
            // object for the casts below.
            if (offlineMap != null && !offlineMap.equals("")) {
                Object fileSize_v2 = ((org.json.simple.JSONObject)offlineMap).get("fileSize_v2");
                if (fileSize_v2 != null) {
                    preferences.saveStringPreferences("offline_map_file_size_v2", fileSize_v2.toString());
                }
                Object fileSize_v3 = ((org.json.simple.JSONObject)offlineMap).get("fileSize_v3");
                if (fileSize_v3 != null) {
                    preferences.saveStringPreferences("offline_map_file_size_v3", fileSize_v3.toString());
                }
                Object fileTime_v3 = ((org.json.simple.JSONObject)offlineMap).get("fileTime_v3");
                if (fileTime_v3 != null) {
                    preferences.saveStringPreferences("map_build_date_v3_server", fileTime_v3.toString());
                }

                Object urlRaster = ((org.json.simple.JSONObject)offlineMap).get("url");
                if (urlRaster != null) {
                    preferences.saveStringPreferences("offline_map_url", urlRaster.toString());
                }
                Object nameRaster = ((org.json.simple.JSONObject)offlineMap).get("name");
                if (nameRaster != null) {
                    preferences.saveStringPreferences("offline_map_name", nameRaster.toString());
                }
                Object sizeRaster = ((org.json.simple.JSONObject)offlineMap).get("fileSize");
                if (sizeRaster != null) {
                    preferences.saveStringPreferences("offline_map_file_size", sizeRaster.toString());
                }
                Object urlVector = ((org.json.simple.JSONObject)offlineMap).get("vector_url");
                if (urlVector != null) {
                    preferences.saveStringPreferences("offline_map_url_vector", urlVector.toString());
                }
                Object nameVector = ((org.json.simple.JSONObject)offlineMap).get("vector_name");
                if (nameVector != null) {
                    preferences.saveStringPreferences("offline_map_name_vector", nameVector.toString());
                }
                Object sizeVector = ((org.json.simple.JSONObject)offlineMap).get("vector_fileSize");
                if (sizeVector != null) {
                    preferences.saveStringPreferences("offline_map_file_size_vector", sizeVector.toString());
                }

            }

            Object active = json.get("active");
            if (active != null) {
                preferences.saveStringPreferences("active", active.toString());
            }

            Object show_map = json.get("show_map");
            if (show_map != null) {
                preferences.saveStringPreferences("show_map", show_map.toString());
            }

            Object latitude_center = json.get("latitude_center");
            if (latitude_center != null) {
                preferences.saveStringPreferences("latitude_center", latitude_center.toString());
            }

            Object longitude_center = json.get("longitude_center");
            if (longitude_center != null) {
                preferences.saveStringPreferences("longitude_center", longitude_center.toString());
            }

            Object navbarColor = json.get("navbar_background");
            if (navbarColor != null) {
                // The navbar_background value is converted with the 0xFF argument by ThemeColor
                // and stored as the title colour.
                new ThemeColor(context).setTitleColor(ThemeColor.argbFromList(navbarColor, 0xFF));
            }

            Object isPaid = json.get("is_offline_map_paid");
            if (isPaid != null) {
                preferences.saveStringPreferences("is_offline_map_paid", isPaid.toString());
            }

            Object isShowAds = json.get("is_show_ads");
            if (isShowAds != null) {
                preferences.saveStringPreferences("is_show_ads", isShowAds.toString());
            }

            Object admobNumber = json.get("admob_number");
            if (admobNumber != null) {
                preferences.saveStringPreferences("admob_number", admobNumber.toString());
            }

            Object admobNumberBanner = json.get("admob_number_banner");
            if (admobNumberBanner != null) {
                preferences.saveStringPreferences("admob_number_banner", admobNumberBanner.toString());
            }

            Object admobNumberBannerGuide = json.get("admob_number_banner_guide");
            if (admobNumberBannerGuide != null) {
                preferences.saveStringPreferences("admob_number_banner_guide", admobNumberBannerGuide.toString());
            }

            Object admobNumberGuide = json.get("admob_number_guide");
            if (admobNumberGuide != null) {
                preferences.saveStringPreferences("admob_number_guide", admobNumberGuide.toString());
            }

            Object nativeOffline = json.get("native_offline");
            if (nativeOffline != null) {
                preferences.saveStringPreferences("admob_number_native_offline", nativeOffline.toString());
            }

            Object nativeGuide = json.get("native_guide");
            if (nativeGuide != null) {
                preferences.saveStringPreferences("admob_number_native_guide", nativeGuide.toString());
            }

            // A non-numeric value is stored as 0, not skipped.
            Object mapSettingType = json.get("map_setting_type_server");
            if (mapSettingType != null) {
                int mapSettingTypeInt = 0;
                try {
                    mapSettingTypeInt = Integer.valueOf(mapSettingType.toString());
                } catch (NumberFormatException ignore) {}
                preferences.saveIntPreferences("map_setting_type_server", mapSettingTypeInt);
            }

            Object public_key = json.get("public_key");
            if (public_key != null) {
                preferences.saveStringPreferences("public_key", public_key.toString());
            }


            // The stored hash belongs to the database installed earlier, and comparing it with the
            // server's decides between opening straight away and offering an update.
            String sqlite_hash = "sqlite_hash_" + fileSuffix;
            String currentHash = preferences.loadStringPreferences(sqlite_hash);
            // When the key is missing, sqliteHash keeps whatever the field already held.
            Object sqHash = json.get("sqlite_hash");
            if (sqHash != null) {
                sqliteHash = sqHash.toString();
            }

            Object date = json.get("sqlite_time");
            if (date != null)
                preferences.saveStringPreferences("db_build_date_server", date.toString());

            /**
             * получаем значение размера базы из main_json
             */
            Object sqliteSize = json.get("sqlite_size");
            // The size is stored only when it parses, for example "12.5" becomes 12.5f; a parse
            // error is reported and dbSize keeps its previous value.
            if (sqliteSize != null) {
                //проверяем, что не пустая строка
                if (!sqliteSize.equals("")) {
                    try {
                        dbSize = Float.valueOf(sqliteSize.toString());
                        preferences.saveFloatPreferences("db_size_server", dbSize);
                    } catch (NumberFormatException e) {
                        FlurryAgent.onError("main json helper", "sqliteSize", e);
                    }
                }
            }

            // The sqlite value is the download location that showUpdateDialog passes on as the
            // database name.
            Object sqlite_url = json.get("sqlite");
            String sqliteName = "";
            if (sqlite_url != null) {
                sqliteName = sqlite_url.toString();
            }

            /*
            Тут нужно сравнить старый хэш и новый
            если хэши одинаковые то переходим в Актвити,
            если разные предлагаем скачать БД
            */
            if ( (!currentHash.equals("")) && (currentHash.equals(sqliteHash)) ) {
                //если хеш не менялся - открываемся
                if (activity != null && !activity.navigated) {
                    Log.d(logTag, "Update dont'n need");
                    activity.launchMainActivity();
                }
            } else { //dbHash changed!
                // An empty stored hash always lands here, even when the server sends a hash, so a
                // first install goes through the update dialog.
                if (activity != null) {
                    showUpdateDialog(activity, dbSize, sqliteName, currentHash);
                }
            }

        } else { //obj == null
            logFlurryEvent("start", "main json", "parse object==null");
            Log.d(logTag, "parseMainJson, obj==null");
            // With no JSON at all, startup falls back to the activity's database check.
            if (activity != null) {
                //no main json yet
                activity.ensureDatabase();
            }

        }



    }

    public void logFlurryEvent(String event, String param1Name, String param1Value) {
        // A null or empty value is sent as "load", so every event carries exactly one parameter.
        String param1 = (param1Value == null || param1Value.isEmpty()) ? "load" : param1Value;
        Map<String, String> params = new HashMap<>();
        params.put(param1Name, param1); //name, value
        FlurryAgent.logEvent(event, params);
    }

    public void savePopUpItems(ArrayList<AppItem> items, String key) {
        // apply() saves in the background, so the caller does not wait for the disk write.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(items);
        editor.putString(key, json);
        editor.apply();
    }
}
