/*
 * Runs the address search screen of SearchActivity: every text change calls startSearch, which
 * shows the history for an empty box, sends a geocoder request for long enough text when online,
 * and otherwise searches the city database in the background. Geocoder answers come back through
 * parseYandexRequest or parseBingAddress into loadResults, while the offline search fills the list
 * in its own onPostExecute. The fields query, listView and loader are shared by all three paths,
 * and whichever search finishes last sets the list.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.beldario.appid552.R;
import com.beldario.appid552.database.AddressTable;
import com.beldario.appid552.database.AddressVirtualTable;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.BingKeys;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.MyTaskGet;
import com.beldario.appid552.map_module.search.AddressItem;
import com.beldario.appid552.network.address_search.BingResultParser;
import com.beldario.appid552.network.address_search.YandexResultParser;
import com.beldario.appid552.theme.ThemeColor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Address search screen. An empty box lists the addresses picked before. Typed text goes to the
 * Yandex or Bing geocoder when a network is there and the text is long enough, as the quick search
 * of the map screen decides, and to the city database otherwise.
 */
public class AddressSearchFragment extends Fragment {

    final String LOG_TAG = "AddressSearchFragment";
    /**
     * Minimum query length, in characters, before the online geocoder is tried.
     */
    final int ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT = 7;
    /**
     * Passed as the SQL LIMIT of every offline select, so at most 250 rows are sorted and shown.
     */
    final String ADDRESS_LIMIT = "250";
    LinearLayout toolbar;
    ListView listView;
    /**
     * Set in onAttach, before onCreateView, which relies on it for events, colours, the network
     * check and database access.
     */
    SearchActivity searchActivity;
    View fragmentView;
    EditText editText;
    ProgressBar loader;
    /**
     * The text of the last search; a picked geocoder address is saved under it.
     */
    String query = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        searchActivity = (SearchActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        searchActivity.sendEvent("search", "address search", "loads");

        // A view from an earlier onCreateView is taken out of its parent first; fragmentView is
        // then replaced by a fresh inflate.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }

        // An InflateException is swallowed and leaves fragmentView as it was, null the first time,
        // so the block below runs only when a view exists.
        try {
            fragmentView = inflater.inflate(R.layout.search_address, vg, false);
        } catch (InflateException e) {
        }

        if (fragmentView != null) {
            editText = (EditText) fragmentView.findViewById(R.id.search_address_edit_text);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Runs on every change, so typing one character after another starts one
                    // search per character.
                    startSearch(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            listView = (ListView) fragmentView.findViewById(R.id.search_address_listview);
            loader = (ProgressBar) fragmentView.findViewById(R.id.search_address_loader);

            toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_address_toolbar);
            toolbar.setBackgroundColor(new ThemeColor(searchActivity).getTitleColor());

            // Without a network the bar slides down and uncovers the "no internet" line. It is
            // posted so that the bar has its height when the animation is built.
            if (!new Helper(searchActivity).isInternetAvailable()) {
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        new AddressSearchAnimation(searchActivity, toolbar, listView).slideDown();
                    }
                });
            }

            // The box starts empty, so the screen opens on the history.
            setHistory();
        }

        return fragmentView;
    }

    final void startSearch(String text) {
        query = text;
        if (text.equals("")) {
            setHistory();
        } else if (new Helper(searchActivity).isInternetAvailable() && text.length() >= ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT) {
            geocodeQuery(text);
        } else {
            searchOffline(text);
        }
    }

    /**
     * The user points that carry an address (the addresses picked here and in the quick search),
     * newest first.
     */
    private void setHistory() {
        DbManager userTable = new UserTable(searchActivity);
        // NULL addresses also fail address<>'' in SQL, so points with no address and with an empty
        // one are both left out.
        SparseArray<HashMap<String, String>> history = userTable.select(new String[]{"latitude", "longitude",
                "name", "server_id"}, "user_point=? AND address<>?", new String[]{"1", ""}, "_id DESC");
        // Closed right after reading; the rows are already copied into the SparseArray, so the
        // adapter needs no open cursor.
        userTable.closeDatabase();

        listView.setAdapter(new SearchByAddressHistoryAdapter(searchActivity, history, searchActivity.myLocationManager));
    }

    /**
     * Asks Yandex when the saved start language is "ru" and the device language ru or en, and Bing
     * otherwise, with the requests of EasyMapActivity.geocodeQuery. The answer comes back through
     * MyTaskGet to parseYandexRequest or parseBingAddress.
     */
    final void geocodeQuery(String text) {
        MyPreferencesManager preferencesManager = new MyPreferencesManager(searchActivity);
        // The saved map centre biases both geocoders; a centre never saved loads as an empty
        // string.
        String latitudeCenter = preferencesManager.loadStringPreferences("latitude_center");
        String longitudeCenter = preferencesManager.loadStringPreferences("longitude_center");
        String language = Locale.getDefault().getLanguage();
        try {
            // Example: start language "ru" with device language "en" asks Yandex with lang=en_US;
            // start language "ru" with device "de", or any other start language, asks Bing with
            // the device language as culture. Both ask for at most two results.
            if (preferencesManager.loadStringPreferences("start_default_language").equals("ru")
                    && (language.equals("ru") || language.equals("en"))) {
                new MyTaskGet(searchActivity, "AddressSearchFragment_Yandex", loader)
                        .execute(new String[]{"http://geocode-maps.yandex.ru/1.x/?geocode=" + URLEncoder.encode(text, "utf-8")
                                + "&format=json&ll=" + longitudeCenter + "," + latitudeCenter + "&spn=5,5&lang="
                                + (language.equals("ru") ? "ru_RU" : "en_US") + "&results=2"});
            } else {
                // The app name is added to the Bing query text, so "Main St" is sent as "Main St"
                // followed by a space and the app name.
                new MyTaskGet(searchActivity, "AddressSearchFragment_Bing", loader)
                        .execute(new String[]{"http://dev.virtualearth.net/REST/v1/Locations/?query="
                                + URLEncoder.encode(text + " " + getString(R.string.app_name), "utf-8")
                                + "&key=" + BingKeys.getKey() + "&userLocation=" + latitudeCenter + "," + longitudeCenter
                                + "&culture=" + language + "&maxResults=2"});
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform supports, so this is not expected to run; if
            // it did, no request is sent and the list keeps its content.
            Log.d(LOG_TAG, "geocodeQuery: " + e);
        }
    }

    public void parseYandexRequest(String json) {
        // errorType 0 is passed for an answer that reached the parser; the parser's return value
        // alone decides in loadResults between a list and an empty one.
        loadResults(new YandexResultParser().parseYandexAddress(json), 0);
    }

    public void parseBingAddress(String json) {
        loadResults(new BingResultParser().parseBingAddress(json), 0);
    }

    /**
     * Lists the geocoder's addresses (an ArrayList of AddressItem). Anything else, such as the null
     * of a failed request (errorType 1 when the answer was no JSON), empties the list.
     */
    @SuppressWarnings("unchecked")
    public void loadResults(Object result, int errorType) {
        Log.d(LOG_TAG, "loadResults errorType= " + errorType);
        if (result instanceof ArrayList) {
            listView.setAdapter(new SearchByAddressAdapter(searchActivity, (ArrayList<AddressItem>) result, query,
                    searchActivity.masterType, searchActivity.myLocationManager));
        } else {
            // A null adapter empties the list instead of leaving the results of an earlier search.
            listView.setAdapter(null);
        }
    }

    /**
     * Searches the full-text address table word by word (each word as a prefix), or without it the
     * address table's msa_address, or without that the points' addresses, and lists the rows sorted
     * by distance.
     */
    final void searchOffline(final String text) {
        // The anonymous task reads text, searchActivity, listView and loader from the enclosing
        // scope. isAddressTable is written in doInBackground and read in onPostExecute, which
        // AsyncTask always runs after it.
        AsyncTask<Void, Void, MarkersSorted[]> task = new AsyncTask<Void, Void, MarkersSorted[]>() {
            boolean isAddressTable = true;

            @Override
            protected MarkersSorted[] doInBackground(Void... voids) {
                // The columns read from either address table; the markers branch asks for its own
                // list.
                String[] tables = {"latitude", "longitude", "msa_address"};
                SparseArray<HashMap<String, String>> results = new SparseArray<HashMap<String, String>>();
                // Both address tables are opened on the city file up front; createSql is null, so
                // opening creates nothing and only the existence checks choose the branch.
                DbManager tavDb = new AddressVirtualTable(searchActivity, searchActivity.mainDbFileName);
                DbManager taDb = new AddressTable(searchActivity, searchActivity.mainDbFileName);
                if (tavDb.isTableExistsWithoutCreating()) {
                    String match = "";
                    // Lower-cases the text, splits it on anything that is not a letter or digit
                    // and makes each word a prefix term: "Baker St. 12" becomes "baker* st* 12* ",
                    // and MATCH then needs every term.
                    for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                        if (!word.equals("")) match += word + "* ";
                    }
                    // Text of only spaces or punctuation leaves match empty; no query runs and
                    // results stays empty.
                    if (!match.equals("")) {
                        results = tavDb.select(tables, "msa_search MATCH ?", new String[]{match},
                                null, null, null, ADDRESS_LIMIT);
                    }
                } else if (taDb.isTableExistsWithoutCreating()) {
                    // With % on both sides the text may sit anywhere in msa_address; SQLite's LIKE
                    // ignores case only for ASCII letters.
                    results = taDb.select(tables, "msa_address LIKE ?", new String[]{"%" + text + "%"},
                            null, null, null, ADDRESS_LIMIT);
                } else {
                    // Marks the markers branch so onPostExecute picks the adapter for the markers'
                    // columns.
                    isAddressTable = false;
                    DbManager tabDb = new MarkersTable(searchActivity, searchActivity.mainDbFileName);
                    results = tabDb.select(new String[]{"latitude", "longitude", "name", "server_id", "address"},
                            "address LIKE ?", new String[]{"%" + text + "%"}, null, null, null, ADDRESS_LIMIT);
                    tabDb.closeDatabase();
                }
                // Both address tables are closed whichever branch ran; the markers table was
                // closed inside its branch.
                tavDb.closeDatabase();
                taDb.closeDatabase();

                // Sorting also runs on the background thread, so the UI thread only sets the
                // adapter.
                return new MapHelper(new MyPreferencesManager(searchActivity))
                        .sortData(searchActivity.myLocationManager.getLocation(), results);
            }

            @Override
            protected void onPostExecute(MarkersSorted[] result) {
                // Hidden in every case, including an empty result.
                loader.setVisibility(View.GONE);
                if (isAddressTable) {
                    listView.setAdapter(new SearchAddressOwnTableAdapter(searchActivity, result));
                } else {
                    listView.setAdapter(new SearchAddressOfflineAdapter(searchActivity, result));
                }
            }

            @Override
            protected void onPreExecute() {
                loader.setVisibility(View.VISIBLE);
            }
        };
        // THREAD_POOL_EXECUTOR lets searches run side by side instead of queuing on AsyncTask's
        // serial executor, so a slow database search does not delay the search for the next
        // keystroke.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void onPause() {
        // Hides the keyboard whenever the fragment pauses, for example when another screen opens
        // over it.
        super.onPause();
        if (searchActivity != null) {
            searchActivity.hideSoftKeyboard();
        }
    }

}
