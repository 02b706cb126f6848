package com.beldario.appid552.network;

import com.b.a.ae;
import com.b.a.af;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class CustomClient extends UrlConnectionClient {
    private final af okUrlFactory;

    public CustomClient() {
        this(generateDefaultOkHttp());
    }

    public CustomClient(ae client) {
        okUrlFactory = new af(client);
    }

    private static ae generateDefaultOkHttp() {
        ae client = new ae();
        client.a(6000L, TimeUnit.MILLISECONDS);
        client.b(6000L, TimeUnit.MILLISECONDS);
        return client;
    }

    @Override protected HttpURLConnection openConnection(Request request)  {
        try {
            return okUrlFactory.a(new URL(request.getUrl()));
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unchanged so callers see the real cause,
            // even though openConnection declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so nothing is converted or wrapped.
        throw (T) t;
    }
}
