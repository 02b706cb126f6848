/*
 * Wraps background work so any Throwable from the subclass is stored and null is returned. Callers
 * then check hasError and getErrorMessage.
 */
package com.beldario.appid552.map_module;

import android.os.AsyncTask;

public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
    private Throwable error;

    @Override
    protected C doInBackground(A... params ) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    protected abstract C saveDoInBackground(A... params);

    public String getErrorMessage() {
        return hasError() ? error.getMessage() : "No Error";
    }

    public boolean hasError() {
        return error != null;
    }
}
