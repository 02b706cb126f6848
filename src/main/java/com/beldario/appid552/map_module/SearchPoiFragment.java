/*
 * Runs the POI search screen inside SearchActivity: a text box, a progress bar and a list. With no
 * text, the list shows map categories, taken from the MapList table when it exists and from
 * main-menu rows of type "map" otherwise. Each text change starts a background search over markers
 * and categories, and its result replaces the list only if the box still holds the same text. In
 * "routing" mode categories are left out and the empty query is searched as well. The fragment
 * reads the host's masterType, mainDbFileName and location manager and sends its analytics events
 * through the host.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.theme.ThemeColor;

import java.util.HashMap;

public class SearchPoiFragment extends Fragment {

    final String LOG_TAG = "SearchPoiFragment";
    LinearLayout toolbar;
    TextView hintView;
    ListView listView;
    SearchActivity searchActivity;
    View fragmentView;
    EditText editText;
    ProgressBar loader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The host must be a SearchActivity or this cast throws; every later step reads the host's
        // fields through searchActivity.
        searchActivity = (SearchActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        // Sent each time the view is created, not once per fragment.
        searchActivity.sendEvent("search", "poi search", "loads");

        // A view kept from an earlier creation is detached from its old parent before a new one is
        // inflated and assigned.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }

        try {
            fragmentView = inflater.inflate(R.layout.search_poi, vg, false);
        } catch (InflateException e) {
        }

        // When inflation throws, fragmentView keeps its earlier value, which is null on the first
        // creation; in that case no listener is set and null is returned.
        if (fragmentView != null) {
            editText = (EditText) fragmentView.findViewById(R.id.search_poi_edit_text);

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is consumed, which hides the soft keyboard; other
                    // actions fall through to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchActivity.getCurrentFocus().getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Analytics fire when the text reaches four characters and when it reaches
                    // one. The search itself runs on every change, including deletions down to
                    // empty.
                    if (charSequence.length() == 4) {
                        searchActivity.sendEvent("search", "poi search by name", charSequence.toString());
                    }

                    if (charSequence.length() == 1) {
                        searchActivity.sendEvent("search", "poi search by name", "start search");
                    }

                    startSearch(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            listView = (ListView) fragmentView.findViewById(R.id.search_poi_listview);
            hintView = (TextView) fragmentView.findViewById(R.id.search_poi_hint);
            loader = (ProgressBar) fragmentView.findViewById(R.id.search_poi_loader);

            //toolbar
            toolbar = (LinearLayout) fragmentView.findViewById(R.id.search_poi_toolbar);
            ThemeColor te = new ThemeColor(searchActivity);
            toolbar.setBackgroundColor(te.getTitleColor());

            // In routing mode the screen opens on a search with empty text, whose patterns match
            // every name, instead of on the category list.
            if (searchActivity.masterType != null && searchActivity.masterType.equals("routing")) {
                startSearch("");
            } else {
                setCategories();
            }
        }

        return fragmentView;
    }

    private void setCategories() {
        // The helper is closed right after select, because the returned SparseArray already holds
        // the rows the adapter needs.
        MapList mapList = new MapList(searchActivity, searchActivity.mainDbFileName);
        if(mapList.isTableExists()){
            SparseArray<HashMap<String, String>> array = mapList.select(new String[]{
                    "map_id", "map_name"}, "map_name ASC");
            SearchPoiCategoriesAdapter adapter = new SearchPoiCategoriesAdapter(searchActivity, array, false);

            mapList.closeDatabase();

            listView.setAdapter(adapter);
        } else {
            MainMenu mainMenu = new MainMenu(searchActivity, searchActivity.mainDbFileName);
            // This is the fallback source: main-menu rows of type "map", read as title and
            // button_id, which is the key set SearchPoiCategoriesAdapterOld expects.
            SparseArray<HashMap<String, String>> array = mainMenu.select(new String[]{"title", "button_id"},
                    "type=?", new String[]{"map"}, "title ASC");
            SearchPoiCategoriesAdapterOld adapter = new SearchPoiCategoriesAdapterOld(searchActivity, array);

            mainMenu.closeDatabase();

            listView.setAdapter(adapter);
        }
    }

    final void startSearch(final String text) {
        // Empty text outside routing mode only shows the categories and starts no task. Any other
        // text, or empty text in routing mode, goes to the background search below.
        if (text.equals("") && (searchActivity.masterType == null ||
                searchActivity.masterType != null && !searchActivity.masterType.equals("routing"))) {
            setCategories();
        } else {

            AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new AsyncTask<Void, Void, SparseArray<HashMap<String, String>>>() {

                @Override
                protected SparseArray<HashMap<String, String>> doInBackground(Void... voids) {
                    Log.d(LOG_TAG, "Start search");
                    // Two patterns cover letter case. newQuery is all lower case and newQuery2
                    // capitalizes its first letter, so "CAFE" searches "%cafe%" and "%Cafe%". For
                    // empty text both patterns become "%%".
                    String newQuery = text.toLowerCase();
                    String newQuery2 = "";
                    if (!newQuery.equals("")) {
                        String firstSymb = newQuery.substring(0, 1).toUpperCase();
                        newQuery2 = firstSymb + newQuery.substring(1);
                        Log.d(LOG_TAG, "newQuery= " + newQuery2);
                    }

                    Log.d(LOG_TAG, "Start search markers");
                    MarkersTable markersTable = new MarkersTable(searchActivity, searchActivity.mainDbFileName);

                    String maxMarkersString = "250";
                    SparseArray<HashMap<String, String>> markersList = markersTable.select(
                            new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
                                    "favorite", "id", "map_id"}, "name LIKE ? OR name LIKE ?",
                            new String[]{"%" + newQuery + "%", "%" + newQuery2 + "%"}, null, null, null, maxMarkersString);

                    markersTable.closeDatabase();

                    MyPreferencesManager preferences = new MyPreferencesManager(searchActivity);
                    MapHelper mapHelper = new MapHelper(preferences);
                    // sortData pairs each marker row with a distance, given the host's current
                    // location.
                    MarkersSorted[] markersSorted = mapHelper.sortData(searchActivity.myLocationManager.getLocation(), markersList);

                    Log.d(LOG_TAG, "Start search categories");
                    SparseArray<HashMap<String, String>> categoriesList = new SparseArray<HashMap<String, String>>();
                    MapList mapList = new MapList(searchActivity, searchActivity.mainDbFileName);
                    // Categories join the result only when the MapList table exists and the screen
                    // is not in routing mode. Otherwise categoriesList stays empty and only
                    // markers are returned.
                    if(mapList.isTableExists() && (searchActivity.masterType == null ||
                            searchActivity.masterType != null && !searchActivity.masterType.equals("routing"))) {
                        categoriesList = mapList.select(new String[]{"map_name", "map_id"},
                                "map_name LIKE ? OR map_name LIKE ?",
                                new String[]{"%" + newQuery + "%", "%" + newQuery2 + "%"}, null, null, null, "2");
                    }
                    mapList.closeDatabase();

                    int i;
                    int size = categoriesList.size();
                    // The sorted markers follow the categories with keys size+i and gain a
                    // "distance" string. For example, 2 categories and 3 markers give keys 0,1
                    // then 2,3,4.
                    for (i = 0; i < markersSorted.length; i++) {
                        HashMap<String, String> map = markersSorted[i].item;
                        String distanceString = markersSorted[i].distance + "";
                        map.put("distance", distanceString);
                        // append suits this loop because each new key is larger than every key
                        // already present.
                        categoriesList.append(size + i, map);
                    }

                    return categoriesList;
                }

                @Override
                protected void onPostExecute(SparseArray<HashMap<String, String>> result) {
                    // Runs on the UI thread. An empty result clears the list. The result of a text
                    // no longer in the box is dropped.
                    loader.setVisibility(View.GONE);
                    if (!text.equals(editText.getText().toString())) return;
                    Log.d(LOG_TAG, "result.size()= " + result.size());
                    if (result.size() > 0) {
                        // The list mixes both kinds of row: category rows with map_name and map_id
                        // first, then marker rows that carry a distance.
                        SearchPoiAdapter adapter = new SearchPoiAdapter(searchActivity, result);
                        listView.setAdapter(adapter);
                    } else {
                        listView.setAdapter(null);
                    }
                }

                @Override
                protected void onPreExecute() {
                    Log.d(LOG_TAG, "Loader is VISIBLE 1");
                    loader.setVisibility(View.VISIBLE);
                    Log.d(LOG_TAG, "Loader is VISIBLE 2");
                }
            };
            // On API 11+ the thread pool lets searches run in parallel instead of queuing behind
            // one another. Only the result of the text still in the box is applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                task.execute();
            }

            // Reached only in routing mode with empty text. The category list shows at once, and
            // the task's result replaces it when it arrives, since the box still reads empty.
            if (text.equals("")) {
                setCategories();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchActivity is set only in onAttach, hence the null check.
        if (searchActivity != null) {
            searchActivity.hideSoftKeyboard();
        }
    }

}
