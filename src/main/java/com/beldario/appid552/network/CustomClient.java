/*
 * Opens Retrofit's URL connections through an OkHttp URL factory, so every request made by this
 * client goes through one OkHttpClient. The no-argument constructor builds that client with
 * 6-second connect and read timeouts. The other constructor uses the caller's client as given.
 */
package com.beldario.appid552.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class CustomClient extends UrlConnectionClient {
    private final OkUrlFactory okUrlFactory;

    public CustomClient() {
        this(generateDefaultOkHttp());
    }

    public CustomClient(OkHttpClient client) {
        okUrlFactory = new OkUrlFactory(client);
    }

    private static OkHttpClient generateDefaultOkHttp() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(6000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(6000L, TimeUnit.MILLISECONDS);
        return client;
    }

    @Override protected HttpURLConnection openConnection(Request request)  {
        try {
            return okUrlFactory.open(new URL(request.getUrl()));
        } catch (Throwable e) {
            // Any failure, including a checked one such as a malformed URL from new URL, leaves
            // here as its original type without wrapping. The leading throw lets the compiler
            // treat this path as ending.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
