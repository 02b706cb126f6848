package com.beldario.appid552.images;

import android.content.Context;

import com.b.b.aa;
import com.b.b.y;
import com.b.b.z;

/**
 * Holds one lazily built z instance that is shared through a static field.
 */
public class PicassoCache {
    private static z picassoInstance = null;

    /**
     * The constructor only fills the static field. The PicassoCache object itself is discarded.
     */
    private PicassoCache(Context context) {
        // The cache size is Integer.MAX_VALUE, 2147483647, widened to long.
        y cache = new y(context, (long) Integer.MAX_VALUE);
        aa builder = new aa(context);
        builder.a(cache);
        picassoInstance = builder.a();
    }

    public static z getPicassoInstance(Context context) {
        if (picassoInstance == null) {
            new PicassoCache(context);
            return picassoInstance;
        }
        return picassoInstance;
    }
}
