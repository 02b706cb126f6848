/*
 * Shows one gallery picture with its credit. onCreateView reads the URL, author, name and licence
 * from the fragment arguments and hands them to a LicenseImageView, which loads the picture and
 * shows the info icon that opens the credit dialog. onAttach runs first, keeps the host when it is
 * a MapGalleryActivity and builds a ThemeColor from the context.
 */
package com.beldario.appid552.images;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid552.R;
import com.beldario.appid552.theme.ThemeColor;
import com.beldario.appid552.map_module.MapGalleryActivity;

public class GalleryFragment extends Fragment {

    LicenseImageView imageView;
    ThemeColor colorsManager;
    MapGalleryActivity mapGalleryActivity;
    private boolean isAlong = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MapGalleryActivity ) {
            mapGalleryActivity = ((MapGalleryActivity) context);
        }

        colorsManager = new ThemeColor(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The arguments must be set: the four pic_ keys are read with no default, so a missing key
        // yields null.
        Bundle bundle = getArguments();
        String url = bundle.getString("pic_url");
        String author = bundle.getString("pic_author");
        String imageName = bundle.getString("pic_name");
        String license = bundle.getString("pic_license");

        View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        imageView = (LicenseImageView) view.findViewById(R.id.gallery_fragment_image);

        imageView.setImageInfo(author, imageName, license);
        imageView.setImageByUrl(url);
        // 3 selects FIT_CENTER
        imageView.setImageScaleType(3);

        return view;
    }

}
