/*
 * Runs the map screen's search. For one query it looks up map categories, then named markers, then
 * a typed coordinate pair, then addresses. It collects every hit as a PointItem in the shared
 * pointItems list. Each stage is an AsyncTask whose onPostExecute appends that stage's hits and
 * then starts the next stage, so the stages run one after another in that fixed order. The address
 * stage either hands the query to the activity's geocodeQuery or searches the local address
 * tables. Both that stage and parseAddressJson end in savePointsToDb, which rewrites
 * EasySearchTable from the list and then calls searchFinished, whose setAdapter builds the visible
 * rows from that table. Without a query, startSearchNoQuery fills the list from up to two
 * search-history rows instead, and tapping a row records it in the history table and opens its
 * category or its single point on the map.
 */
package com.beldario.appid552.map_module.easymap;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.EasyMapActivity;
import com.beldario.appid552.database.AddressTable;
import com.beldario.appid552.database.AddressVirtualTable;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.EasySearchHistoryTable;
import com.beldario.appid552.database.EasySearchTable;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.MarkersVirtualTable;
import com.beldario.appid552.database.VersionTable;
import com.beldario.appid552.map_module.search.AddressItem;
import com.beldario.appid552.map_module.search.PointItem;
import com.beldario.appid552.network.address_search.BingResultParser;
import com.beldario.appid552.network.address_search.YandexResultParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class EasyMapSearchHelper {

    /**
     * Activity that owns the database file name, the search views and the map-control methods that
     * every stage calls back into.
     */
    EasyMapActivity easyMapActivity;
    final String LOG_TAG = "EasyMapActivity";
    /**
     * Passed to select as its LIMIT string for the offline address queries and for the category
     * query, so each of those lookups asks for at most two rows.
     */
    final String OFFLINE_ADDRESS_LIMIT = "2";
    /**
     * LIMIT string for the marker-name searches and for the address search on the virtual table;
     * it is much larger than the limit for plain address lookups.
     */
    final String SEARCH_BY_NAME_LIMIT = "250";

    /**
     * Shared result list. startSearch and startSearchNoQuery clear it, each stage's onPostExecute
     * appends to it, and savePointsToDb copies it into EasySearchTable.
     */
    ArrayList<PointItem> pointItems = new ArrayList<PointItem>();
    /**
     * Set true by startSearch and startSearchNoQuery and set false again only in searchFinished;
     * it is public so that code outside this class can see whether a search is still running.
     */
    public boolean isSearchInProgress = false;

    /**
     * Minimum query length for the online geocoder. A shorter query, or any query while no network
     * is active, goes to the local address tables instead.
     */
    final int ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT = 7;
    /**
     * Version number read from the "sqlite" column of the version table. It stays 0 when that
     * table or row is missing, and setHistory needs 7 or more before it offers default categories.
     */
    int currentVersion = 0;

    /**
     * Reads the version once when the helper is created and closes the version table whether or
     * not a row was found.
     */
    public EasyMapSearchHelper(EasyMapActivity easyMapActivity) {
        this.easyMapActivity = easyMapActivity;
        DbManager vtDb = new VersionTable(this.easyMapActivity, easyMapActivity.dbFileName);
        if (vtDb.isTableExists()) {
            SparseArray<HashMap<String, String>> resultSelect = vtDb.select(new String[] {"sqlite"});
            if (resultSelect != null && resultSelect.size() != 0) {
                // SparseArray.get(0) looks a row up by key 0, not by position, so this relies on
                // select storing its first row under key 0; the loops further down that call
                // get(i) make the same assumption for keys 0 to size-1.
                currentVersion = Integer.valueOf(resultSelect.get(0).get("sqlite"));
            }
        }
        vtDb.closeDatabase();
    }

    /**
     * Builds the case variants of a multi-word name query. The first word gets lower case,
     * capitalised and upper case forms, and multi-word queries also get Title Case for every word.
     * With isVirtual each variant becomes a quoted FTS prefix phrase and all of them are joined
     * into one OR string. Otherwise each becomes a LIKE contains pattern in its own array slot.
     * Example: ["red","square"] without isVirtual gives "%red square%", "%Red square%", "%RED
     * SQUARE%" and "%Red Square%". The list must hold at least one word, because get(0) is read
     * first.
     */
    private String[] getQueryValuesByWords(ArrayList<String> wordsQuery, boolean isVirtual) {
        // One word gets only three variants, because for a single word the Title Case form would
        // be the same as the capitalised form.
        String[] queryValues = new String[wordsQuery.size() == 1 ? 3 : 4];
        for (int i = 0; i < queryValues.length; i++) {
            String tempQuery = "";

            if (i == 0) {
                tempQuery = wordsQuery.get(0).toLowerCase();
                for (int j = 1; j < wordsQuery.size(); j++) {
                    tempQuery += " " + wordsQuery.get(j).toLowerCase();
                }
            }

            if (i == 1) {
                // substring(0, 1) needs a non-empty word. separateQueryByWords only adds words
                // that are not empty, so callers that use it meet this condition.
                tempQuery = wordsQuery.get(0).substring(0, 1).toUpperCase() +
                        wordsQuery.get(0).substring(1).toLowerCase();
                for (int j = 1; j < wordsQuery.size(); j++) {
                    tempQuery += " " + wordsQuery.get(j).toLowerCase();
                }
            }

            if (i == 2) {
                tempQuery = wordsQuery.get(0).toUpperCase();
                for (int j = 1; j < wordsQuery.size(); j++) {
                    tempQuery += " " + wordsQuery.get(j).toUpperCase();
                }
            }

            if (i == 3) {
                tempQuery = wordsQuery.get(0).substring(0, 1).toUpperCase() +
                        wordsQuery.get(0).substring(1).toLowerCase();
                for (int j = 1; j < wordsQuery.size(); j++) {
                    tempQuery += " " + wordsQuery.get(j).substring(0, 1).toUpperCase() + wordsQuery.get(j).substring(1).toLowerCase();
                }
            }

            // In the FTS form, "..." makes a phrase and the trailing * asks for a prefix match on
            // its last token. Example: "\"red square*\"". In the LIKE form, % on both sides
            // matches the text anywhere in the column.
            if (isVirtual) {
                queryValues[i] = "\"" + tempQuery + "*\"";
            } else {
                queryValues[i] = "%" + tempQuery + "%";
            }
        }

        String[] results;
        // MATCH takes a single argument, so the virtual variants are merged into one OR
        // expression. The LIKE variants stay separate, and searchByNameNoVirtualTable writes one
        // "name LIKE ?" for each of them.
        if (isVirtual) {
            results = new String[] {""};
            results[0] = queryValues[0];
            for (int i = 1; i < queryValues.length; i++) {
                results[0] += " OR " + queryValues[i];
            }
        } else {
            results = queryValues;
        }

        return results;
    }

    /**
     * Any active network counts as connected; the connection state of that network is not checked.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) easyMapActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Used for category rows. setMapId must come before refreshMarkers so that the refresh loads
     * the newly chosen category.
     */
    private void openCategoryAtMap(String mapID) {
        easyMapActivity.sendEvent("easy search", "finished search success", "open category = " + mapID);
        easyMapActivity.resetState();
        easyMapActivity.hideSearchView();
        easyMapActivity.setMapId(mapID);
        easyMapActivity.refreshMarkers(true, true);
    }

    /**
     * Used for single-point rows. The server id is handed to the activity before refreshMarkers so
     * that the refresh can show that point.
     */
    private void openOnePointAtMap(String srvID) {
        easyMapActivity.sendEvent("easy search", "finished search success", "open point = " + srvID);
        easyMapActivity.resetState();
        easyMapActivity.hideSearchView();
        easyMapActivity.setFromSearchServerId(srvID);
        easyMapActivity.refreshMarkers(true, true);
    }

    /**
     * Click handler behind every result row. It first appends the row to the search history table
     * and then opens it on the map. A non-empty map id wins over every other field.
     */
    final void savePointInDb(String srvID, String name, String address, String latitude, String longitude, String mapID) {
        ContentValues cvValues = new ContentValues();
        cvValues.put("name", name);
        cvValues.put("address", address);
        cvValues.put("server_id", srvID);
        cvValues.put("latitude", latitude);
        cvValues.put("longitude", longitude);
        cvValues.put("map_id", mapID);

        EasySearchHistoryTable shDb = new EasySearchHistoryTable(easyMapActivity);
        shDb.createTableIfNotExists();
        shDb.insert(cvValues);
        shDb.closeDatabase();

        // Rows from savePointsToDb store "" rather than null for a missing map id, so an empty
        // string here means the row is a point, not a category.
        if (mapID != null && !mapID.equals("")) {
            openCategoryAtMap(mapID);
        } else {
            // A point without a server id, such as an address or coordinate hit, is first saved by
            // the activity as a user point, and the id it returns is the one that gets opened.
            if (srvID == null || srvID.equals("")) {
                srvID = easyMapActivity.saveUserPoint(srvID, name, address, latitude, longitude);
            }
            openOnePointAtMap(srvID);
        }
    }

    /**
     * Offline address search used when the virtual address table is absent. It takes one of three
     * paths. With an address table at version 5 or above, it matches a normalised query against
     * msa_search. With an older address table, it matches the raw query against msa_address. With
     * no address table, it matches the address column of the markers table. The result rows hold
     * the selected columns as string maps.
     */
    final SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable(String query) {
        // lowerQuery and newQuery are used only by the fallback for zero or five-plus words.
        // Spaces become underscores, and in LIKE an underscore matches any single character, so
        // each original space then matches any one character.
        String lowerQuery = query.toLowerCase().replace(" ", "_");
        String newQuery = "";

        if (!lowerQuery.equals("")) {
            newQuery = lowerQuery.substring(0, 1).toUpperCase() + lowerQuery.substring(1);
            newQuery = newQuery.replace(" ", "_");
            Log.d(LOG_TAG, "newQuery= " + newQuery);
        }

        // Reads the sqlite version the same way the constructor does, into a local variable.
        int versionSqlite = 0;
        DbManager vtDb = new VersionTable(this.easyMapActivity, easyMapActivity.dbFileName);
        if (vtDb.isTableExists()) {
            SparseArray<HashMap<String, String>> resultSelect = vtDb.select(new String[] {"sqlite"});
            if (resultSelect != null && resultSelect.size() != 0) {
                versionSqlite = Integer.valueOf(resultSelect.get(0).get("sqlite"));
            }
        }
        vtDb.closeDatabase();

        SparseArray<HashMap<String, String>> addressesResults = null;
        DbManager tabDb = new MarkersTable(this.easyMapActivity, easyMapActivity.dbFileName);
        DbManager taDb = new AddressTable(this.easyMapActivity, easyMapActivity.dbFileName);

        if (taDb.isTableExists()) {
            if (versionSqlite >= 5) {
                // Normalisation: the text is lower-cased before the street-type words are removed,
                // so "Street" is removed too, and hyphens are dropped. A street-type word is
                // removed only when it has a space on both sides. So "baker street 221" becomes
                // "baker 221", but a type word at the very start or end of the query stays.
                query = query.toLowerCase();
                query = query.replace("-", "");
                query = query.replace(" проспект ", " ");
                query = query.replace(" улица ", " ");
                query = query.replace(" набережная ", " ");
                query = query.replace(" набережная ", " ");
                query = query.replace(" аллея ", " ");
                query = query.replace(" бульвар ", " ");
                query = query.replace(" дорога ", " ");
                query = query.replace(" линия ", " ");
                query = query.replace(" луч ", " ");
                query = query.replace(" переулок ", " ");
                query = query.replace(" площадь ", " ");
                query = query.replace(" проезд ", " ");
                query = query.replace(" разъезд ", " ");
                query = query.replace(" ряд ", " ");
                query = query.replace(" территория ", " ");
                query = query.replace(" тракт ", " ");
                query = query.replace(" тупик ", " ");
                query = query.replace(" шоссе ", " ");

                query = query.replace(" alley ", " ");
                query = query.replace(" lane ", " ");
                query = query.replace(" road ", " ");
                query = query.replace(" avenue ", " ");
                query = query.replace(" street ", " ");
                query = query.replace(" straße ", " ");
                query = query.replace(" calle ", " ");
                query = query.replace(" rua ", " ");
                query = query.replace(" rue ", " ");

                // Splits on spaces. A space that arrives while the buffer is empty is kept as part
                // of the next word, so "baker  221" (two spaces) gives ["baker", " 221"].
                String tempQuery = "";
                ArrayList<String> myQueries = new ArrayList<String>();
                char[] queryChars = query.toCharArray();
                for (Character queryChar : queryChars) {
                    if (queryChar == ' ') {
                        Log.d(LOG_TAG, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            myQueries.add(tempQuery);
                            tempQuery = "";
                            continue;
                        }
                    }
                    tempQuery = tempQuery + queryChar;
                }
                if (!tempQuery.equals("")) {
                    myQueries.add(tempQuery);
                }

                // These are the columns returned for each matching row, despite the variable's
                // name.
                String[] tables = {"latitude", "longitude", "msa_address"};

                // One word: first a suffix match, where "%baker" needs msa_search to end with the
                // word. Only if that finds nothing is a contains match tried.
                if (myQueries.size() == 1) {
                    Log.d(LOG_TAG, "One word in query");
                    Log.d(LOG_TAG, "myQueries.get(0)= " + myQueries.get(0));
                    addressesResults = taDb.select(tables, "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (addressesResults.size() == 0) {
                        addressesResults = taDb.select(tables, "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + "%"}, null, null, null,
                                OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 2) {
                    Log.d(LOG_TAG, "Two words in query");

                    // Two words are run together with no separator, in both orders.
                    // ["baker","221"] gives "%baker221" and "%221baker", and the fallback adds a
                    // trailing % to each.
                    addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                    "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1),
                                    "%" + myQueries.get(1) + myQueries.get(0)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (addressesResults.size() == 0) {
                        addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                        "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(0) + "%"},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 3) {
                    Log.d(LOG_TAG, "Three words in query");

                    // Three words: all six orders of the concatenated words are tried, first as
                    // suffix matches and then, if nothing matched, as contains matches.
                    addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                    "msa_search LIKE ? OR " +
                                    "msa_search LIKE ? OR " +
                                    "msa_search LIKE ? OR " +
                                    "msa_search LIKE ?" + "OR " +
                                    "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2),
                                    "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2),
                                    "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0),
                                    "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (addressesResults.size() == 0) {
                        addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                        "msa_search LIKE ? OR " +
                                        "msa_search LIKE ? OR " +
                                        "msa_search LIKE ? OR " +
                                        "msa_search LIKE ?" + "OR " +
                                        "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%",
                                        "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%",
                                        "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%",
                                        "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%"},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 4) {

                    // Four words: the fourth word always stays last, and only the first three are
                    // permuted. In the fallback a % is placed between that triple and the fourth
                    // word, giving "%abc%d", with no trailing %.
                    addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                    "msa_search LIKE ? OR " +
                                    "msa_search LIKE ? OR " +
                                    "msa_search LIKE ? OR " +
                                    "msa_search LIKE ?" + "OR " +
                                    "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(
                                    0) + myQueries.get(1) + myQueries.get(2) + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) +
                                            myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) +
                                            myQueries.get(3),
                                    "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) +
                                            myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) +
                                            myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) +
                                            myQueries.get(3)},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);

                    if (addressesResults.size() == 0) {
                        addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                        "msa_search LIKE ? OR " +
                                        "msa_search LIKE ? OR " +
                                        "msa_search LIKE ? OR " +
                                        "msa_search LIKE ?" + "OR " +
                                        "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%" +
                                                myQueries.get(3),
                                        "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%" +
                                                myQueries.get(3),
                                        "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%" +
                                                myQueries.get(3),
                                        "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%" +
                                                myQueries.get(3),
                                        "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%" +
                                                myQueries.get(3),
                                        "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%" +
                                                myQueries.get(3)},
                                null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else {
                    // Zero words, or five and more: the query as typed (lower-cased, or with a
                    // capital first letter, spaces turned into underscores) is matched anywhere in
                    // msa_search. The normalised words are not used here.
                    addressesResults = taDb.select(tables, "msa_search LIKE ? OR " +
                                    "msa_search LIKE ?",
                            new String[]{"%" + lowerQuery + "%", "%" + newQuery + "%"},
                            null, null, null, OFFLINE_ADDRESS_LIMIT);
                }
            } else {

                // Below version 5 the query is neither normalised nor split, and the match is made
                // against msa_address instead of msa_search.
                String[] tables =  {"latitude", "longitude", "msa_address"};

                String selection = "msa_address LIKE ? OR " +
                        "msa_address LIKE ?";
                String[] selectionArgs = {"%" + query + "%"};

                String groupBy = null, having = null, orderBy = null;

                addressesResults = taDb.select(tables, selection, selectionArgs,
                        groupBy, having, orderBy, OFFLINE_ADDRESS_LIMIT);
            }
        } else {

            // With no address table, the marker rows themselves are searched by address, so the
            // results carry "name" and "server_id" and lack "msa_address".
            String[] markerTags = new String[] {"latitude",
                    "longitude", "name", "icon_url",
                    "server_id", "more_info_url",
                    "favorite", "id",
                    "map_id", "map_name",
                    "address"};

            String selection = "address LIKE ? OR " +
                    "address LIKE ?";
            String[] selectionArgs = {"%" + query + "%"};

            String groupBy = null, having = null, orderBy = null;

            addressesResults = tabDb.select(markerTags, selection, selectionArgs,
                    groupBy, having, orderBy, OFFLINE_ADDRESS_LIMIT);
        }

        // Both handles are closed, although only one of the tables was queried.
        taDb.closeDatabase();
        tabDb.closeDatabase();

        return  addressesResults;
    }

    /**
     * Final stage of the offline path. It runs the address search in the background, turns the
     * rows into PointItems on the UI thread and then saves the whole list.
     */
    private void searchByAddressOffline(final String query) {
        Log.d(LOG_TAG, "Start search by address offline");

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> addressesResultsAsyncSearch
                = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {

                SparseArray<HashMap<String, String>> addressesResults = null;
                AddressVirtualTable tavDb = new AddressVirtualTable(
                        easyMapActivity, easyMapActivity.dbFileName);
                
                // The table is checked without being created, so the plain-table search still runs
                // when no virtual table was shipped.
                if (tavDb.isTableExistsWithoutCreating()) {
                    addressesResults = searchByAddressOfflineVirtualTableExisting(query, tavDb);
                } else {
                    addressesResults = searchAddressOfflineWithoutVirtualTable(query);
                }
                
                tavDb.closeDatabase();

                return addressesResults;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> addressesResults) {
                if (addressesResults != null && addressesResults.size() > 0) {
                    for (int i = 0; i < addressesResults.size(); i++) {
                        PointItem pointItem = new PointItem();
                        HashMap<String, String> item = addressesResults.get(i);

                        // Only rows from the markers table have "name", so address-table rows take
                        // msa_address as their label.
                        if (item.get("name") == null || item.get("name").equals("")) {
                            pointItem.setName(item.get("msa_address"));
                        } else {
                            pointItem.setName(item.get("name"));
                        }

                        // An unparsable coordinate is left at 0, and savePointsToDb then stores 0
                        // for it.
                        double latitude = 0;
                        try {
                            latitude = Double.parseDouble(item.get("latitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLatitude(latitude);

                        double longitude = 0;
                        try {
                            longitude = Double.parseDouble(item.get("longitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLongitude(longitude);

                        pointItem.setServerId(item.get("server_id"));
                        pointItem.setAddress(item.get("msa_address"));

                        pointItems.add(pointItem);
                    }
                }
                // The list is saved even when nothing was found, because that save is what calls
                // searchFinished and ends the search.
                savePointsToDb(false);
            }
        };

        // executeOnExecutor exists only from Honeycomb on. The thread pool lets this task run next
        // to other AsyncTasks instead of waiting behind them on the default serial executor. Every
        // task in this class is started the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addressesResultsAsyncSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            addressesResultsAsyncSearch.execute();
        }
    }

    /**
     * Address search on the virtual table. Each word gets a trailing * and the string is built as
     * in searchByNameWithVirtualTableAngloSaks. Example: "baker 221" becomes " baker*221*". Its
     * row limit is SEARCH_BY_NAME_LIMIT, not the two-row limit of the plain tables.
     */
    final SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(final String query, AddressVirtualTable tavDb) {
        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        // get(0) requires a query with at least one non-space character.
        String[] currentQueryValues = {queryByWords.get(0) + "*"};

        for (int i = 1; i < queryByWords.size(); i++) {
            currentQueryValues[0] = " " + currentQueryValues[0] + queryByWords.get(i) + "*";
        }
        Log.d(LOG_TAG, "queryValues= " + currentQueryValues[0]);

        String[] tables = {"latitude", "longitude", "msa_address"};
        String selection = "msa_search MATCH ?";

        String groupBy = null, having = null, orderBy = null;

        return tavDb.select(tables, selection, currentQueryValues, groupBy, having, orderBy,
                SEARCH_BY_NAME_LIMIT);
    }

    /**
     * First stage of a search. It matches map names in the MapList table that contain the query
     * either as typed or with its first letter in upper case, asking for at most two rows. Each
     * hit carries a map id, so tapping it opens a category. When the table is missing, an empty
     * array is returned and the chain still moves on.
     */
    private void searchByCategories(final String query) {
        Log.d(LOG_TAG, "Start search categories");

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> maplistResultsAsyncSearch
                = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {

                String newQuery = "";
                // The empty check keeps substring(0, 1) from running on an empty query.
                if (!query.equals("")) {
                    newQuery = query.substring(0, 1).toUpperCase() + query.substring(1);
                }

                SparseArray<HashMap<String, String>> results = new SparseArray<HashMap<String, String>>();
                MapList mapListDb = new MapList(easyMapActivity, easyMapActivity.dbFileName);
                if (mapListDb.isTableExists()) {

                    String[] tables = new String[] {"map_name", "map_id"};
                    String selection = "map_name LIKE ? OR " +
                            "map_name LIKE ?";
                    String[] selectionArgs = {"%" + newQuery + "%", "%" + query + "%"};
                    results = mapListDb.select(tables, selection, selectionArgs, null, null, null, OFFLINE_ADDRESS_LIMIT);
                }
                mapListDb.closeDatabase();
                return results;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> results) {
                if (results != null && results.size() > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        PointItem pointItem = new PointItem();
                        HashMap<String, String> item = results.get(i);

                        // Only map id and name are set here; savePointsToDb fills the other
                        // columns with "" or 0.
                        pointItem.setMapId(item.get("map_id"));
                        pointItem.setName(item.get("map_name"));
                        pointItems.add(pointItem);
                    }
                }

                // Starts the next stage only after the category hits have been added, which keeps
                // categories ahead of name hits in the list.
                searchByName(query);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            maplistResultsAsyncSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            maplistResultsAsyncSearch.execute();
        }
    }

    /**
     * Treats the query as "latitude longitude" and splits it at the first space. Commas become
     * dots first, so "55,75 37,61" becomes "55.75 37.61", then latitude "55.75" and longitude "
     * 37.61". parseDouble ignores the leading space, so this parses to 55.75 and 37.61.
     */
    final void searchByCoordinates(String query) {

        char[] chars = query.replaceAll(",", ".").toCharArray();

        boolean isSpace = false;
        String latitude = "";
        String longitude = "";

        // After the first space every character, including later spaces, goes to longitude. A
        // query with no space leaves longitude empty, so that parse fails.
        for (Character aChar : chars) {
            if (aChar == ' ') {
                isSpace = true;
            }
            if (!isSpace) {
                latitude += aChar;
            } else {
                longitude += aChar;
            }
        }

        // -1 marks a failed parse, and a point is added only when both values parsed to something
        // other than -1.
        double latitudeD = -1;
        try {
            latitudeD = Double.parseDouble(latitude);
        } catch (NumberFormatException ignored) {
        }

        double longitudeD = -1;
        try {
            longitudeD = Double.parseDouble(longitude);
        } catch (NumberFormatException ignored) {
        }

        if (latitudeD != -1 && longitudeD != -1) {
            PointItem pointItem = new PointItem();

            pointItem.setLatitude(latitudeD);
            pointItem.setLongitude(longitudeD);

            pointItems.add(pointItem);
        }

        // The address stage runs whether or not a coordinate point was found.
        startSearchByAddress(query);
    }

    /**
     * Second stage. It searches marker names, choosing one of three queries by table and locale,
     * then adds the hits and passes control to the coordinate stage.
     */
    final void searchByName(final String query) {
        Log.d(LOG_TAG, "Start search by name");

        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> markersTableResultsAsyncSearch
                = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {

                MarkersVirtualTable mvtDb = new MarkersVirtualTable(easyMapActivity, easyMapActivity.dbFileName);
                SparseArray<HashMap<String, String>> sh;
                if (mvtDb.isTableExistsWithoutCreating()) {

                    // For device languages en, de, es, fr, pt and it, a single prefix MATCH is
                    // used. Other languages use the case-variant OR phrase built by
                    // getQueryValuesByWords.
                    String initLang = Locale.getDefault().getLanguage();
                    if (initLang.equals("en") || initLang.equals("de") ||
                            initLang.equals("es") || initLang.equals("fr") ||
                            initLang.equals("pt") || initLang.equals("it")) {
                        sh = searchByNameWithVirtualTableAngloSaks(query, mvtDb);
                    } else {
                        sh = searchByNameWithVirtualTable(query, mvtDb);
                    }

                } else {
                    // Without the virtual table, the plain markers table is searched with LIKE
                    // patterns.
                    MarkersTable markersTable = new MarkersTable(easyMapActivity, easyMapActivity.dbFileName);
                    sh = searchByNameNoVirtualTable(query, markersTable);
                    markersTable.closeDatabase();
                }
                mvtDb.closeDatabase();
                return sh;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> searchSearchHashes) {

                if (searchSearchHashes != null && searchSearchHashes.size() > 0) {
                    for (int i = 0; i < searchSearchHashes.size(); i++) {
                        PointItem pointItem = new PointItem();
                        HashMap<String, String> item = searchSearchHashes.get(i);

                        pointItem.setName(item.get("name"));

                        double latitude = 0;
                        try {
                            latitude = Double.parseDouble(item.get("latitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLatitude(latitude);

                        double longitude = 0;
                        try {
                            longitude = Double.parseDouble(item.get("longitude"));
                        } catch (NumberFormatException ignored) {
                        }
                        pointItem.setLongitude(longitude);

                        // Name hits keep their server id, so savePointInDb opens them as single
                        // points without saving a new user point.
                        pointItem.setServerId(item.get("server_id"));

                        pointItems.add(pointItem);
                    }
                }

                // Third stage, started only after the name hits are in the list.
                searchByCoordinates(query);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            markersTableResultsAsyncSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            markersTableResultsAsyncSearch.execute();
        }
    }

    /**
     * Builds one "name LIKE ?" per case variant, joined with OR. One word gives three placeholders
     * and more words give four. Example: "red" gives "name LIKE ? OR name LIKE ? OR name LIKE ?"
     * with "%red%", "%Red%" and "%RED%".
     */
    final SparseArray<HashMap<String, String>> searchByNameNoVirtualTable(final String query, MarkersTable markersTable) {
        Log.d(LOG_TAG, "Search by name. No virtual table");

        String[] tables = {"latitude", "longitude",
                "name", "server_id"};

        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = getQueryValuesByWords(queryByWords, false);

        for (String value : queryValues) {
            Log.d(LOG_TAG, "queryValues= " + value);
        }

        String keyQuery = "name LIKE ?";
        for (int i = 1; i < queryValues.length; i++) {
            keyQuery += " OR name LIKE ?";
        }

        Log.d(LOG_TAG, "keyQuery= " + keyQuery);

        String groupBy = null, having = null, order = null;
        return markersTable.select(tables, keyQuery, queryValues, groupBy, having, order, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Sends the joined OR string as the single MATCH argument. Example: "red" gives "\"red*\" OR
     * \"Red*\" OR \"RED*\"".
     */
    final SparseArray<HashMap<String, String>> searchByNameWithVirtualTable(final String query,
                                                               MarkersVirtualTable markersVirtualTable) {
        Log.d(LOG_TAG, "Search by name. Virtual table existing");

        String[] tables = {"latitude", "longitude",
                "name", "server_id"};
        String selection = "name MATCH ?";

        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = getQueryValuesByWords(queryByWords, true);

        for (String value : queryValues) {
            Log.d(LOG_TAG, "queryValues= " + value);
        }

        String groupBy = null;
        String having = null;
        String orderBy = null;

        return markersVirtualTable.select(tables, selection, queryValues, groupBy, having, orderBy, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Builds a single prefix term string. Each word after the first is appended directly after the
     * previous "*", and the whole string gets one more leading space each time. Example:
     * ["red","square"] gives " red*square*". The query must contain at least one word.
     */
    final SparseArray<HashMap<String, String>> searchByNameWithVirtualTableAngloSaks(final String query,
                                                                        MarkersVirtualTable mvtDb) {
        Log.d(LOG_TAG, "Search by name for anglosaks. Virtual table existing");

        String[] tables = {"latitude", "longitude",
                "name", "server_id"};
        String selection = "name MATCH ?";

        ArrayList<String> queryByWords = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + queryByWords);

        String[] queryValues = {queryByWords.get(0) + "*"};

        for (int i = 1; i < queryByWords.size(); i++) {
            queryValues[0] = " " + queryValues[0] + queryByWords.get(i) + "*";
        }
        Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

        String groupBy = null;
        String having = null;
        String orderBy = null;

        return mvtDb.select(tables, selection, queryValues, groupBy, having, orderBy, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Splits on single spaces and never returns an empty word. An empty or all-space query gives
     * an empty list or a single word made of spaces, and a space that follows another space is
     * carried into the next word.
     */
    private ArrayList<String> separateQueryByWords(String query) {
        ArrayList<String> middleQueryByWords = new ArrayList<String>();

        char[] queryChars = query.toCharArray();
        String tempString = "";
        for (Character queryChar : queryChars) {
            if (queryChar == ' ' && !tempString.equals("")) {
                middleQueryByWords.add(tempString);
                tempString = "";
            } else {
                tempString += queryChar;
            }
        }
        if (!tempString.equals("")) {
            middleQueryByWords.add(tempString);
        }

        return middleQueryByWords;
    }

    /**
     * Draws result rows from EasySearchTable rather than from pointItems. pointItems is used only
     * to decide whether there is anything to show.
     */
    private void setAdapter() {

        Log.d(LOG_TAG, "setAdapter");

        // When the search UI is closed, the container is left untouched.
        if (easyMapActivity.toolbarSearch.isSearchClosed) {
            return;
        }

        easyMapActivity.searchResultsContainer.removeAllViews();
        easyMapActivity.searchResultsContainer.setVisibility(View.VISIBLE);

        LayoutInflater layoutInflater = LayoutInflater.from(easyMapActivity);

        // With no results, the container has already been cleared and made visible, so an empty
        // list is shown.
        if (pointItems == null || pointItems.size() <= 0) {
            Log.d(LOG_TAG, "No results");
            return;
        }

        DisplayMetrics displayMetrics = easyMapActivity.getResources().getDisplayMetrics();
        // Converts the screen height to dp, minus 50, and allows 60 dp per row. Example: 1920 px
        // at density 3 gives 640 − 50 = 590 dp, and 590 / 60 = 9 rows.
        int deviceHeight = (int) (displayMetrics.heightPixels / displayMetrics.density - 50);
        int maxListItems = deviceHeight / 60;

        EasySearchTable shDb = new EasySearchTable(easyMapActivity);
        // _id ascending gives the order in which savePointsToDb inserted the rows, which is the
        // order of pointItems.
        SparseArray<HashMap<String, String>> historyItems = shDb.select(shDb.ALL_COLUMNS, "_id ASC");

        shDb.closeDatabase();

        int listSize = historyItems.size() > maxListItems ? maxListItems : historyItems.size();
        for (int i = 0; i < listSize; i++) {
            View listView = layoutInflater.inflate(R.layout.action_bar_search, easyMapActivity.searchResultsContainer, false);
            TextView searchTv = (TextView) listView.findViewById(R.id.action_bar_search_tv);
            ImageView actionBarSearchImageView = (ImageView) listView.findViewById(R.id.action_bar_search_icon);

            HashMap<String, String> item = historyItems.get(i);
            final String mapId = item.get("map_id");
            final String name = item.get("name");
            final String address = item.get("address");
            final String latitude = item.get("latitude");
            final String longitude = item.get("longitude");
            final String serverId = item.get("server_id");
            final String isHistory = item.get("is_history");

            Log.d(LOG_TAG, "isHistory= " + isHistory);

            // A history row gets the history icon. Otherwise an empty map_id means a point and any
            // other value means a category. The equals calls depend on savePointsToDb never
            // storing null in these columns.
            if (isHistory.equals("1")) {
                actionBarSearchImageView.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_history_grey600_24dp));
            } else {
                if (mapId.equals("")) {
                    actionBarSearchImageView.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_place_grey600_24dp));
                } else {
                    actionBarSearchImageView.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp));
                }
            }

            // The label falls back from name, to address, to the raw "lat,lon" text when both are
            // empty.
            if (!name.equals("")) {
                searchTv.setText(name);
            } else if (!address.equals("")) {
                searchTv.setText(address);
            } else {
                searchTv.setText(latitude + "," + longitude);
            }

            // The row's values are captured in final locals so the listener opens exactly the row
            // it belongs to.
            listView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePointInDb(serverId, name, address, latitude, longitude, mapId);
                }
            });

            easyMapActivity.searchResultsContainer.addView(listView);
        }
    }

    /**
     * Query-less search. It loads the newest history rows, or default categories when the history
     * is empty, keeps up to two of them and saves them as the result list.
     */
    private void setHistory() {
        AsyncTask<Void, Void, SparseArray<HashMap<String,String>>> searchHistoryAsyncSearch = new AsyncTask<Void, Void, SparseArray<HashMap<String,String>>>() {
            @Override
            protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                EasySearchHistoryTable shDb = new EasySearchHistoryTable(easyMapActivity);
                shDb.createTableIfNotExists();

                // _id descending puts the newest history entry first.
                SparseArray<HashMap<String,String>> result = shDb.select(shDb.ALL_COLUMNS, "_id DESC");

                shDb.closeDatabase();

                // Default categories come from MapList rows whose type_id is 4 or 19, and only
                // when the sqlite version is at least 7. map_name is copied into "name" so these
                // rows get a label like history rows do.
                if (result.size() == 0) {
                    MapList listDb = new MapList(easyMapActivity, easyMapActivity.dbFileName);

                    if (currentVersion >= 7) {
                        result = listDb.select(new String[] {"map_id", "map_name"},
                                "type_id=? OR type_id=?", new String[] {"4", "19"});

                        for (int i = 0; i < result.size(); i++) {
                            HashMap<String, String> item = result.get(i);
                            item.put("name", item.get("map_name"));
                            // append with a key that already exists acts like put. The map stored
                            // there was already changed in place, so the array stays the same.
                            result.append(i, item);
                        }
                    }
                    listDb.closeDatabase();
                }

                return result;
            }

            @Override
            protected void onPostExecute(SparseArray<HashMap<String, String>> historyResults) {
                pointItems.clear();

                if (historyResults != null && historyResults.size() > 0) {
                    // At most two rows become results, whatever number the query returned.
                    int maxPointItems = historyResults.size() < 2 ? historyResults.size() : 2;
                    for (int i = 0; i < maxPointItems; i++) {
                        PointItem pointItem = new PointItem();
                        HashMap<String, String> item = historyResults.get(i);

                        Log.d(LOG_TAG, "item= " + item);

                        pointItem.setName(item.get("name"));

                        String latitude = item.get("latitude");

                        // Each field is copied only when present, because default-category rows
                        // carry only map_id, map_name and name.
                        if (latitude != null) {
                            double latitudeD = 0;
                            try {
                                latitudeD = Double.parseDouble(latitude);
                            } catch (NumberFormatException ignored) {
                            }
                            pointItem.setLatitude(latitudeD);
                        }

                        if (item.get("longitude") != null) {
                            double longitudeD = 0;
                            try {
                                longitudeD = Double.parseDouble(item.get("longitude"));
                            } catch (NumberFormatException ignored) {
                            }

                            pointItem.setLongitude(longitudeD);
                        }

                        if (item.get("server_id") != null) {
                            pointItem.setServerId(item.get("server_id"));
                        }
                        if (item.get("map_id") != null) {
                            pointItem.setMapId(item.get("map_id"));
                        }
                        if (item.get("address") != null) {
                            pointItem.setAddress(item.get("address"));
                        }

                        // The history flag is stored as is_history, and setAdapter reads that
                        // column to choose the history icon.
                        pointItem.setHistory(true);
                        pointItems.add(pointItem);
                    }
                }

                // The save then calls searchFinished, which shows these rows.
                savePointsToDb(false);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchHistoryAsyncSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            searchHistoryAsyncSearch.execute();
        }
    }

    /**
     * Fourth stage. Online geocoding is used only when a network is active and the query has at
     * least seven characters. In every other case the local tables are searched.
     */
    private void startSearchByAddress(String query) {
        if (isNetworkConnected() && query.length() >= ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT) {
            easyMapActivity.geocodeQuery(query);
        } else {
            searchByAddressOffline(query);
        }
    }

    /**
     * Calls delete on EasySearchTable when it exists. savePointsToDb runs this on the calling
     * thread before it starts its background insert.
     */
    protected void clearDatabase() {
        EasySearchTable shDb = new EasySearchTable(easyMapActivity);
        if (shDb.isTableExists()) {
            shDb.delete();
        }
        shDb.closeDatabase();
    }

    /**
     * Public entry point for a geocoder response body. geoCoderType 1 selects the Bing parser and
     * any other value selects the Yandex parser. The parsed addresses are added to pointItems and
     * the list is then saved, which ends the search.
     */
    public void parseAddressJson(final String result, final int geoCoderType) {

        AsyncTask<Void, Void, ArrayList<PointItem>> searchOnlineByAddressAsyncSearch
                = new AsyncTask<Void, Void, ArrayList<PointItem>>() {
            @Override
            protected ArrayList<PointItem> doInBackground(Void... voids) {
                ArrayList<PointItem> asPointItems = null;

                if (result != null) {
                    ArrayList<AddressItem> addressItemArr;
                    if (geoCoderType == 1) {
                        BingResultParser bingResultParser = new BingResultParser();
                        addressItemArr = bingResultParser.parseBingAddress(result);
                    } else {
                        YandexResultParser yandexResultParser = new YandexResultParser();
                        addressItemArr = yandexResultParser.parseYandexAddress(result);
                    }
                    if (addressItemArr != null && addressItemArr.size() > 0) {

                        asPointItems = new ArrayList<PointItem>();
                        for (AddressItem item : addressItemArr) {
                            PointItem pointItem = new PointItem();

                            Double latitude = item.getLatitude();
                            // Zero coordinates from the parser are not copied into the PointItem.
                            if (latitude != 0.0) {
                                pointItem.setLatitude(latitude);
                            }
                            Double longitude = item.getLongitude();
                            if (longitude != 0.0) {
                                pointItem.setLongitude(longitude);
                            }

                            // The address is used as the name as well, so setAdapter labels the
                            // row with it.
                            if (item.getAddress() != null) {
                                pointItem.setAddress(item.getAddress());
                                pointItem.setName(item.getAddress());
                            }

                            asPointItems.add(pointItem);
                        }

                        // The parser's order is reversed before the items are added to pointItems.
                        Collections.reverse(asPointItems);
                    } else {
                        Log.d(LOG_TAG, "Parser is null");
                    }
                }

                return asPointItems;
            }

            @Override
            protected void onPostExecute(ArrayList<PointItem> searchOnlineByAddress) {
                // A null list, from a null response or nothing parsed, adds nothing, but the save
                // below still runs and ends the search.
                if (searchOnlineByAddress != null) {
                    for (PointItem iPointItem : searchOnlineByAddress) {
                        pointItems.add(iPointItem);
                    }
                }
                savePointsToDb(false);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchOnlineByAddressAsyncSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            searchOnlineByAddressAsyncSearch.execute();
        }
    }

    /**
     * Copies every item of pointItems into EasySearchTable inside one transaction, on a background
     * thread. Afterwards it either reloads favourites (when the flag is set) or finishes the
     * search. Every caller in this class passes false.
     */
    public void savePointsToDb(final boolean isSearchPressFromKeyboard) {

        Log.d(LOG_TAG, "savePointsToDb");

        // Runs before the task starts, so the earlier rows are removed before any new ones are
        // inserted.
        clearDatabase();

        AsyncTask<Void, Void, Void> savePointsToDbAsync = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                EasySearchTable shEasySearchTable = new EasySearchTable(easyMapActivity);
                shEasySearchTable.createTableIfNotExists();

                try {
                    shEasySearchTable.beginTransaction();

                    for (PointItem iPointItem : pointItems) {
                        ContentValues contentValues = new ContentValues();

                        // Null fields become "" so that setAdapter and savePointInDb can call
                        // equals on them without null checks.
                        if (iPointItem.getName() != null) {
                            contentValues.put("name", iPointItem.getName());
                        } else {
                            contentValues.put("name", "");
                        }
                        if (iPointItem.getAddress() != null) {
                            contentValues.put("address", iPointItem.getAddress());
                        } else {
                            contentValues.put("address", "");
                        }
                        if (iPointItem.getServerId() != null) {
                            Log.d(LOG_TAG, "");
                            contentValues.put("server_id", iPointItem.getServerId());
                        } else {
                            contentValues.put("server_id", "");
                        }
                        if (iPointItem.getLatitude() != 0.0) {
                            contentValues.put("latitude", iPointItem.getLatitude());
                        } else {
                            contentValues.put("latitude", 0);
                        }
                        if (iPointItem.getLongitude() != 0.0) {
                            contentValues.put("longitude", iPointItem.getLongitude());
                        } else {
                            contentValues.put("longitude", 0);
                        }
                        if (iPointItem.getMapId() != null) {
                            contentValues.put("map_id", iPointItem.getMapId());
                        } else {
                            contentValues.put("map_id", "");
                        }

                        // Stores the item's history flag; setAdapter treats a stored value of "1"
                        // as history.
                        contentValues.put("is_history", iPointItem.getHistory());
                        shEasySearchTable.insert(contentValues);

                        contentValues.clear();
                    }

                    // Reached only when every insert succeeded. If an insert throws, the finally
                    // block still ends the open transaction without marking it successful.
                    shEasySearchTable.setTransactionSuccessful();
                } finally {
                    if (shEasySearchTable.inTransaction()) {
                        shEasySearchTable.endTransaction();
                    }
                }

                shEasySearchTable.closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // In the keyboard case searchFinished is not called from here, so the loader and
                // isSearchInProgress are left as they are.
                if (isSearchPressFromKeyboard) {
                    easyMapActivity.reloadFavorites();
                } else {
                    searchFinished();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            savePointsToDbAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            savePointsToDbAsync.execute();
        }
    }

    /**
     * Ends a search. It hides the loader, empties the list view and clears isSearchInProgress,
     * then starts any queued query before drawing rows.
     */
    protected void searchFinished() {
        Log.d(LOG_TAG, "searchFinished");

        easyMapActivity.toolbarSearch.loader.setVisibility(View.GONE);
        easyMapActivity.searchResultsContainer.removeAllViews();
        isSearchInProgress = false;

        // A query stored on the activity while this search ran is started now and then cleared.
        // startSearch clears pointItems right away, so the setAdapter call below finds no results
        // and shows an empty list until that new search finishes.
        if (easyMapActivity.pendingQuery != null) {
            Log.d(LOG_TAG, "New query= " + easyMapActivity.pendingQuery);
            startSearch(easyMapActivity.pendingQuery);
            easyMapActivity.pendingQuery = null;
        }

        setAdapter();
    }

    /**
     * Starts the staged chain for a typed query: categories, then names, then coordinates, then
     * addresses. The query must not be null, because its length is read first.
     */
    public void startSearch(final String queryToSearch) {

        // The event is sent only when the query is exactly five characters long, so a query typed
        // one character at a time is reported once.
        if (queryToSearch.length() == 5) {
            easyMapActivity.sendEvent("easy search", "start search", queryToSearch);
        }
        
        isSearchInProgress = true;

        easyMapActivity.toolbarSearch.loader.setVisibility(View.VISIBLE);

        easyMapActivity.showAllPoints = false;

        // Results from the previous search are dropped before the first stage starts adding to the
        // list.
        pointItems.clear();

        searchByCategories(queryToSearch);
    }

    /**
     * Same setup as startSearch, but it fills the list from search history instead of running the
     * query stages.
     */
    public void startSearchNoQuery() {
        isSearchInProgress = true;

        easyMapActivity.toolbarSearch.loader.setVisibility(View.VISIBLE);

        easyMapActivity.showAllPoints = false;

        pointItems.clear();

        setHistory();
    }
}
