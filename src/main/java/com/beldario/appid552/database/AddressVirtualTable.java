/*
 * Opens the addresses_fts full-text table of the given city database file, which this code never
 * creates.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * Full-text copy of the addresses, searched with msa_search MATCH (city database).
 */
public class AddressVirtualTable extends DbManager {

    public AddressVirtualTable(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "addresses_fts", null);
    }
}
