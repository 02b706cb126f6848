/*
 * Fetches JSON over HTTP off the main thread and hands the parsed value to whichever screen the
 * type string names. The three constructors differ only in whether they take a progress bar and an
 * item position. The URL is the first execute() argument. The background step parses the body with
 * json-simple, and a failed request or parse leaves null. On the UI thread, onPostExecute hides
 * the loader and calls startMyActivity, which casts the stored context to the activity that
 * matches type. So the context must really be that activity, or the cast throws
 * ClassCastException.
 */
package com.beldario.appid552.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request.Builder;
import com.squareup.okhttp.Response;
import com.flurry.android.FlurryAgent;
import com.beldario.appid552.activities.EasyMapActivity;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.binder_module.BindActivity;
import com.beldario.appid552.binder_module.RegionBindActivity;
import com.beldario.appid552.map_module.MapGalleryActivity;
import com.beldario.appid552.map_module.SearchActivity;
import com.beldario.appid552.map_module.contact_page.ContactPageActivity;
import com.beldario.appid552.start.StartActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskGet extends AsyncTask<String, Void, Object> {
    /**
     * Tag for every Log.d call in this task.
     */
    String LOG_TAG = "MyTask";
    Context context;
    String type;
    /**
     * Only the ContactPageActivity branch reads this; the constructors without it leave 0.
     */
    int itemPosition=0;
    ProgressBar loader;
    /**
     * Stays 0 unless the ParseException is caught, which sets it to 1.
     */
    int error_type;

    public MyTaskGet(Context context, String type) {
        this.context = context;
        this.type = type;
    }

    public MyTaskGet(Context context, String type, ProgressBar loader) {
        this.loader = loader;
        this.context = context;
        this.type = type;
    }

    public MyTaskGet(Context context, String type, int itemPosition, ProgressBar loader) {
        this.loader = loader;
        this.context = context;
        this.type = type;
        this.itemPosition = itemPosition;
    }

    @Override
        protected void onPreExecute() {
        // Start-up and left-menu loads never show the loader, even when one was passed in.
        if (!type.equals("StartActivity") && !type.equals("LeftMenuHelper")){
            if (loader != null) {
                loader.setVisibility(ProgressBar.VISIBLE);
            }
        }
    }

    @Override
        public Object doInBackground(String... params) {
        // Stays null when responseGet.isSuccessful() is false or either exception is caught, so every
        // receiver must accept null.
        Object obj = null;
        OkHttpClient client = new OkHttpClient();
        // Only params[0] is used; any further execute() arguments are ignored.
        Log.d(LOG_TAG, "url = " + params[0]);
        try {
            // execute() blocks, which is acceptable only because doInBackground runs on a worker
            // thread.
            Response responseGet = client.newCall(new Builder().url(params[0]).build()).execute();
            if (responseGet.isSuccessful()) {
                // string() reads the whole body and closes it, so the success path needs no
                // separate close.
                String responseData = responseGet.body().string();
                JSONParser parser = new JSONParser();
                // The result can be any JSON value json-simple produces, not only an object, so
                // receivers get a plain Object.
                obj = parser.parse(responseData);
            } else {
                // An unsuccessful status still has a body that must be released; obj stays null
                // and error_type stays 0.
                responseGet.body().close();
            }
        } catch (IOException e) {
            // Network failures are reported to Flurry only for the start-up load; for other types
            // they are silent.
            if (type.equals("StartActivity")) {
                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("main json", "IOException");
                FlurryAgent.logEvent("start", articleParams);
            }
        } catch (ParseException e) {
            if (type.equals("StartActivity")) {
                Map<String, String> articleParams2 = new HashMap<String, String>();
                articleParams2.put("main json", "ParseException");
                FlurryAgent.logEvent("start", articleParams2);
            }
            error_type = 1;
        }
        return obj;
    }

    @Override
        protected void onPostExecute(Object result) {
        // Runs on the UI thread, which is why the loader and activities can be touched here.
        super.onPostExecute(result);
        Log.d(LOG_TAG, "onPostExecute");
        if (loader != null) {
            loader.setVisibility(ProgressBar.INVISIBLE);
        }
        startMyActivity(result);
    }

    /**
     * Each branch compares type with equals, so exactly one branch runs for a known type and none
     * for an unknown one.
     */
    private void startMyActivity(Object result) {
        Log.d(LOG_TAG, "startMyActivity = " + type);
        // result can be null here and is passed on unchanged, together with the item position.
        if (type.equals("ContactPageActivity")) {
            ((ContactPageActivity) context).loadMyView(result,itemPosition);
        }

        if (type.equals("StartActivity")) {
            StartActivity startActivity = ((StartActivity) context);
            // With no network result, start-up falls back to the cached data so applyMainJson still
            // gets input.
            if (result == null)
                result = startActivity.config.loadMainJson();
            startActivity.config.applyMainJson(result,startActivity);
        }

        if (type.equals("StartActivity_RefreshMap")) {
            StartActivity startActivity = ((StartActivity) context);
        }
        if (type.equals("LeftMenuHelper")) {
            final MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            // Saved as its toString() form and shown; a null result leaves the previously stored
            // menu untouched.
            if (result != null) {
                myPreferencesManager.saveStringPreferences("leftmenu",result.toString());
                ((SubActivity) context).showLeftMenu();
            }
        }
        if (type.equals("MapGalleryActivity")) {
            MapGalleryActivity mapGalleryActivity = ((MapGalleryActivity) context);
            mapGalleryActivity.loadMyView(result);
        }
        // The second argument to parseAddressJson tells the helper which service produced the
        // JSON: 0 here, 1 in the Bing branch below.
        if (type.equals("EasyMapActivity_Yandex")) {
            EasyMapActivity mapActivity = ((EasyMapActivity) context);
            // The parsed value is turned back into a JSON string before parsing, and null is
            // passed through so the helper still runs on failure.
            if (result != null)
                mapActivity.searchHelper.parseAddressJson(result.toString(),0);
            else
                mapActivity.searchHelper.parseAddressJson(null,0);
        }

        if (type.equals("EasyMapActivity_Bing")) {
            EasyMapActivity mapActivity = ((EasyMapActivity) context);
            if (result != null)
                mapActivity.searchHelper.parseAddressJson(result.toString(),1);
            else
                mapActivity.searchHelper.parseAddressJson(null,1);
        }

        if (type.equals("RegionBindActivity")) {
            RegionBindActivity regionBindActivity = ((RegionBindActivity) context);
            regionBindActivity.onDataLoaded(result);
        }

        if (type.equals("BindActivity")) {
            BindActivity bindActivity = ((BindActivity) context);
            bindActivity.onDataLoaded(result);
        }

        if (type.equals("AddressSearchFragment")) {
            SearchActivity searchActivity = ((SearchActivity) context);
            // Passes error_type too, so the receiver can tell the ParseException (1) apart from other
            // failures (0).
            searchActivity.addressSearchFragment.loadResults(result,error_type);
        }


        if (type.equals("AddressSearchFragment_Yandex")) {
            SearchActivity searchActivity = ((SearchActivity) context);
            String jsonstring = null;
            // If the fragment is gone, the result is dropped without any call.
            if (searchActivity.addressSearchFragment != null) {
                if (result != null)
                    jsonstring = result.toString();
                searchActivity.addressSearchFragment.parseYandexRequest(jsonstring);
            }
        }

        // Same shape as the Yandex branch, but it goes to parseBingAddress.
        if (type.equals("AddressSearchFragment_Bing")) {
            SearchActivity searchActivity = ((SearchActivity) context);
            String jsonstring = null;
            if (searchActivity.addressSearchFragment != null) {
                if (result != null)
                    jsonstring = result.toString();
                searchActivity.addressSearchFragment.parseBingAddress(jsonstring);
            }
        }

    }


}
