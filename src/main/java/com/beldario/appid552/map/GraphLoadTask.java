package com.beldario.appid552.map;

import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import com.graphhopper.GraphHopper;
import com.beldario.appid552.map_module.GHAsyncTask;

import java.io.File;

class GraphLoadTask extends GHAsyncTask {
    final MapOsmFragment fragment;
    final String mapName;

    GraphLoadTask(MapOsmFragment fragment, String mapName) {
        this.fragment = fragment;
        this.mapName = mapName;
    }

    protected Path loadGraph(Void... v) {
        // graphLoadAttempts counts load attempts; hopperLoadFailed stays true for the whole
        // load, and after it when it failed.
        fragment.graphLoadAttempts = fragment.graphLoadAttempts + 1;
        fragment.hopperLoadFailed = true;
        fragment.graphHopper = new GraphHopper().forMobile();
        File mapDirectory = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
        String mapName = fragment.getOfflineMapName();
        // A graph that does not load is an error, so onLoaded sees it.
        if (!fragment.graphHopper.load(new File(mapDirectory, mapName).getAbsolutePath()))
            throw new IllegalStateException("Could not load the graph of " + mapName);
        return null;
    }

    protected void onLoaded(Path path) {
        // On a failed load, the map is downloaded again only while graphLoadAttempts is below 3.
        if (hasError()) {
            Log.d("MapOsmForgeFragment", "An error happend while creating graph:"
                    + getErrorMessage());
            if (fragment.graphLoadAttempts < 3)
                fragment.downloadMap(mapName);

        } else {
            Log.d("MapOsmForgeFragment", "Finished loading graph.");
            // Both flags reset only after a load that succeeded, so failed attempts keep counting.
            fragment.graphLoadAttempts = 0;
            fragment.hopperLoadFailed = false;
        }
    }

    @Override
    protected Object saveDoInBackground(Object[] objects) {
        return loadGraph((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onLoaded((Path) o);
    }
}
