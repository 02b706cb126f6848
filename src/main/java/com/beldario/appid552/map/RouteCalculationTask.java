/*
 * Background task that asks the fragment's GraphHopper instance for a route between two
 * coordinates for the given vehicle, then reports the result on the UI thread. doInBackground runs
 * calculate, which records any failure in errorCode. onPostExecute passes the response to
 * onResult, which either hands the route to the fragment or shows an error toast and clears the
 * routes.
 */
package com.beldario.appid552.map;

import android.os.AsyncTask;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.beldario.appid552.R;

class RouteCalculationTask extends AsyncTask {
    final MapOsmFragment fragment;
    /**
     * 0 means no error. 1 is set on an IllegalStateException from routing, and 2 on any other
     * runtime exception.
     */
    int errorCode = 0;
    final double fromLat;
    final double fromLon;
    final double toLat;
    final double toLon;
    final String vehicle;
    /**
     * When true, onResult shows a "location outside the map" toast whatever the route outcome is.
     */
    final boolean showOutsideMessage;

    RouteCalculationTask(MapOsmFragment fragment, double fromLat, double fromLon, double toLat, double toLon,
                         String vehicle, boolean showOutsideMessage) {
        this.fragment = fragment;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.vehicle = vehicle;
        this.showOutsideMessage = showOutsideMessage;
    }

    protected GHResponse calculate(Void... v) {
        GHResponse resp = null;
        // A start latitude or longitude of exactly 0 skips routing. resp stays null and errorCode
        // stays 0, so onResult only logs the error event and shows no error toast.
        if (fromLat != 0 && fromLon != 0) {
            try {
                GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setVehicle(vehicle).
                        setAlgorithm("dijkstrabi");
                req.getHints().put("instructions", "false");
                resp = fragment.graphHopper.route(req);

            } catch (IllegalStateException ise) {
                errorCode = 1;
            } catch (NullPointerException npe) {
                errorCode = 2;
            } catch (RuntimeException npe) {
                errorCode = 2;
            }
        }
        return resp;
    }

    protected void onResult(GHResponse resp) {


        if (showOutsideMessage && fragment.isAdded())
            Toast.makeText(fragment.activity, fragment.getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();

        // clearHopper runs for every outcome, before the response is checked.
        fragment.clearHopper();
        if (resp != null && !resp.hasErrors()) {
            // isAdded guards uses of the fragment's resources and views, since the task can finish
            // after the fragment is detached.
            if (fragment.isAdded())
                fragment.onRouteCalculated(resp);
        } else {
            fragment.activity.sendEvent("map", "vector", "end calc route with error");

            if (errorCode == 1) {/*Soemthing went wrong*/
                if (fragment.isAdded()) {
                    Toast.makeText(fragment.activity, fragment.getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                    fragment.clearRoutes();
                }
            } else if (errorCode == 2) {
                if (fragment.isAdded()) {
                    Toast.makeText(fragment.activity, fragment.getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                    fragment.clearRoutes();
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return calculate((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onResult((GHResponse) o);
    }
}
