/*
 * Builds a Picasso instance on the first request and returns that same one afterwards.
 */
package com.beldario.appid552.images;

import android.content.Context;

import com.squareup.picasso.Picasso.Builder;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

/**
 * Holds one lazily built Picasso instance that is shared through a static field.
 */
public class PicassoCache {
    private static Picasso picassoInstance = null;

    private PicassoCache(Context context) {
        // Integer.MAX_VALUE bytes as the cache limit leaves the OkHttp disk cache practically
        // unbounded.
        OkHttpDownloader cache = new OkHttpDownloader(context, (long) Integer.MAX_VALUE);
        Builder builder = new Builder(context);
        builder.downloader(cache);
        picassoInstance = builder.build();
    }

    public static Picasso getPicassoInstance(Context context) {
        // The constructor stores the instance as a side effect; later calls ignore their context.
        if (picassoInstance == null) {
            new PicassoCache(context);
            return picassoInstance;
        }
        return picassoInstance;
    }
}
