/*
 * Hides a bar while a list scrolls down and shows it again when the list scrolls back up. onScroll
 * compares the first visible row with the one from the previous call, and isBarHidden makes sure
 * each direction animates only once until it reverses. Each slide is a 200 ms TranslateAnimation,
 * which only moves what is drawn. When it ends, the bar's top margin is set to match where it was
 * drawn, so its real layout position agrees with what the user sees. The bar's layout params must
 * be RelativeLayout.LayoutParams, because every margin change casts to that type.
 */
package com.beldario.appid552.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ListViewListener implements AbsListView.OnScrollListener {
    final String LOG_TAG = "ListViewListener";

    /**
     * First visible row seen by the previous onScroll call. It starts at 0, so a first call at row
     * 0 changes nothing.
     */
    int lastScrollItem = 0;
    /**
     * True from the moment slideToUp is started until slideToDown is started.
     */
    boolean isBarHidden = false;
    LinearLayout switcherLayout;

    public ListViewListener(LinearLayout switcherLayout) {
        this.switcherLayout = switcherLayout;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a change of first visible row counts, so scrolling inside one row leaves the bar
        // alone. For example, rows 3 → 4 slide it up once, and 4 → 5 then does nothing while
        // isBarHidden is true.
        if (firstVisibleItem > lastScrollItem && !isBarHidden) {
            isBarHidden = true;
            slideToUp();
        } else if (firstVisibleItem < lastScrollItem && isBarHidden) {
            isBarHidden = false;
            slideToDown();
        }
        // Stored on every call, even when nothing slides, so the next comparison is always with
        // the row just before.
        lastScrollItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Puts the bar back at margin 0 without animating. isBarHidden and lastScrollItem are left as
     * they are.
     */
    public void restoreSwitcherLayout() {
        // The cast throws ClassCastException unless the bar's parent supplies
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        switcherLayout.setLayoutParams(params);
    }

    public void slideToDown() {
        // Moves the drawing from its current spot down by one full bar height. Starting from
        // margin -48 on a 48 px bar, the bar is drawn from off-screen back to the top.
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        slide.setDuration(200);
        // Fill-after holds the last frame on screen until the end listener moves the real layout.
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        switcherLayout.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the margin changes; otherwise the translation
                // and the new margin would both apply and the offset would be doubled.
                switcherLayout.clearAnimation();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                switcherLayout.setLayoutParams(params);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void slideToUp() {
        // Moves the drawing up by one bar height, from 0 to -1 of its own size.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);

        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        switcherLayout.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switcherLayout.clearAnimation();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout.getLayoutParams();
                // The top margin becomes minus the bar's height, so the layout stays where the
                // animation left it; a 48 px bar gets a top margin of -48.
                params.setMargins(0, -switcherLayout.getHeight(), 0, 0);
                switcherLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
