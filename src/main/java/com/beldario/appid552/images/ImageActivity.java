/*
 * Shows a single zoomable picture inside the SubActivity drawer layout, with an optional round
 * button that opens a link. onCreate takes the picture URL from the intent or, when it is absent,
 * from the one saved in preferences, then loads it through the shared Universal Image Loader while
 * a PhotoViewAttacher adds pinch zoom. The loader's listener drives the progress bar and refreshes
 * the attacher whenever a load ends, so the zoom matrix fits the final bitmap.
 */
package com.beldario.appid552.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.theme.ThemeColor;
import com.beldario.appid552.helper.IntentChooser;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.views.BigCircleView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends SubActivity {
    ProgressBar progressBar;

    PhotoViewAttacher mAttacher;

    final String LOG_TAG = "ImageActivity";

    /**
     * Overrides the SubActivity hook by storing this class's tag in the inherited TAG field.
     */
    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    /**
     * The title comes from the "title" extra; without an action bar no title is set.
     */
    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!= null){
            actionBar.setTitle(getIntent().getStringExtra("title"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.image, null, false);

        // Index 0 makes the inflated layout the first child of mDrawer, ahead of any children it
        // already holds.
        mDrawer.addView(view, 0);

        final MyPreferencesManager preferencesManager = new MyPreferencesManager(this);

        ImageView imageView = (ImageView) findViewById(R.id.image_image);

        String image_url = getIntent().getStringExtra("url");

        // An empty or missing extra falls back to the URL saved on an earlier launch; a given URL
        // overwrites that saved value, so reopening the screen without an extra shows the last
        // picture again.
        if(image_url == null || image_url.equals("")){
            image_url = preferencesManager.loadStringPreferences("image_activity_pic_url");
        }else{
            preferencesManager.saveStringPreferences("image_activity_pic_url", image_url);
        }

        BigCircleView bigCircleView = (BigCircleView) findViewById(R.id.image_circle);

        final String click_url = getIntent().getStringExtra("click_url");

        Log.d(LOG_TAG, "click url = " +click_url);

        // The round button appears only for a non-empty click_url; otherwise it is GONE and takes
        // no space.
        if(click_url != null && !click_url.equals("")) {
            int color = new ThemeColor(this).getTitleColor();

            bigCircleView.setImageResource(R.drawable.ic_open_in_browser_white_24dp);
            bigCircleView.setPressedBackground(color);

            bigCircleView.setVisibility(View.VISIBLE);

            bigCircleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "click");
                    IntentChooser intentChooser = new IntentChooser(ImageActivity.this, "site", click_url, null);
                }
            });
        }else{
            bigCircleView.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.image_progress_bar);

        Log.d(LOG_TAG, "pic url= " + image_url);
        // Made before the load: an image already in the memory cache calls back within displayImage.
        mAttacher = new PhotoViewAttacher(imageView);
        if(image_url != null && !image_url.equals("")){
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Configuration runs only while isInited() is false, so later launches reuse the first setup.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            }
            // These options switch on only the memory cache, so a picture shown earlier in the
            // process can come back without a new download.
            imageLoader.displayImage(image_url, imageView, new Builder().cacheInMemory(true).build(), new ImageLoadingListener() {

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            });
        }
        // Runs whether or not a URL was found, so even an empty view gets CENTER_CROP; update()
        // applies it to the current drawable.
        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAttacher.update();
    }
}
