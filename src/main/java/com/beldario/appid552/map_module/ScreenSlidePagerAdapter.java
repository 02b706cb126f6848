/*
 * Builds one GalleryFragment per picture from the gallery activity's parallel arrays. The arrays
 * are read at each call, so the page count and content follow whatever the activity holds when the
 * pager asks.
 */
package com.beldario.appid552.map_module;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldario.appid552.images.GalleryFragment;

class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    final MapGalleryActivity activity;

    public ScreenSlidePagerAdapter(MapGalleryActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The activity's picsUrls must be non-null, or this throws.
        return activity.picsUrls.length;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bndl = new Bundle();
        // The four arrays are indexed by the same position, and each value goes to the fragment as
        // an argument.
        bndl.putString("pic_url", activity.picsUrls[position]);
        bndl.putString("pic_author", activity.picsAuthors[position]);
        bndl.putString("pic_name", activity.picsNames[position]);
        bndl.putString("pic_license", activity.picsLicenses[position]);
        GalleryFragment frag = new GalleryFragment();
        frag.setArguments(bndl);
        return frag;
    }
}
