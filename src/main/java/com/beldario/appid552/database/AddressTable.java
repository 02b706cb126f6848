/*
 * Opens the addresses table of the given city database file; createSql is null, so nothing here
 * creates it.
 */
package com.beldario.appid552.database;

import android.content.Context;

/**
 * Addresses: msa_address as shown, msa_search as the lower-case words without street types joined (city database).
 */
public class AddressTable extends DbManager {

    public AddressTable(Context context, String dbFileName) {
        super(context, dbFileName, CITY_DB_VERSION, "addresses", null);
    }
}
