/*
 * Opens main_menu of a city database file and can overwrite that whole file with the database
 * bundled in the assets. The context is kept only for the asset and path lookups of
 * copyDatabaseFromAsset.
 */
package com.beldario.appid552.database;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Menu entries (type "map": a category, button_id its map_id). Its presence tells that the city
 * database is installed.
 */
public class MainMenu extends DbManager {
    Context context;

    public MainMenu(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "main_menu", null);
        this.context = context;
    }

    /**
     * Puts assets/<language>/main.sqlite, or assets/en/main.sqlite when there is none for the
     * device language, in place of this table's database file.
     */
    public void copyDatabaseFromAsset() {
        // The open connection is closed first so the file is not replaced under it; the next query
        // reopens the new file.
        closeDatabase();
        try {
            InputStream input;
            try {
                input = context.getAssets().open(Locale.getDefault().getLanguage() + "/main.sqlite");
            } catch (IOException e) {
                // Used only when the language folder has no main.sqlite; if this open fails too,
                // the outer catch logs it and the file stays as it was.
                input = context.getAssets().open("en/main.sqlite");
            }
            FileUtils.copyInputStreamToFile(input, context.getDatabasePath(getDatabaseName()));
        } catch (IOException e) {
            Log.d("MainMenu", "copyDatabaseFromAsset: " + e);
        }
    }
}
