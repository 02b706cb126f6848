/*
 * Moves a search panel down by its own height and moves a list view down by the same distance,
 * both over 800 ms. Each translation holds its end position through fill-after. Its end listener
 * then clears the animation and sets the matching top margin, so the layout itself keeps the new
 * position. Both views must have RelativeLayout.LayoutParams.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldario.appid552.helper.Helper;

public class AddressSearchAnimation {

	LinearLayout linearLayout;
	ListView listView;
	int dp5;
	Context context;

	public AddressSearchAnimation(Context context, LinearLayout linearLayout,
			ListView listView) {

		this.linearLayout = linearLayout;
		this.listView = listView;
		this.context = context;
		// Five density-independent pixels converted to pixels; used as the panel margin and,
		// multiplied by eleven, in the list offset.
		this.dp5 = (int) Helper.dipToPixels(this.context, 5);

	}

	public void slideDown() {

		// A relative Y translation from 0 to 1 moves the panel down by its full height.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		anim.setDuration(800);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);

		linearLayout.startAnimation(anim);

		// The listener is attached after the start call but still gets the end callback, because
		// the animation runs on later frames.
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				linearLayout.clearAnimation();

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout
						.getLayoutParams();

				// For a 120 px panel with dp5 of 10 px, the top margin becomes 130 px.
				lp.setMargins(dp5, dp5 + linearLayout.getHeight(), dp5, dp5);

				linearLayout.setLayoutParams(lp);

			}
		});

		// Uses the panel height read at call time, in absolute pixels, so the list moves the same
		// distance as the panel.
		Animation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, linearLayout.getHeight());
		anim2.setDuration(800);
		anim2.setFillAfter(true);
		anim2.setFillEnabled(true);

		listView.startAnimation(anim2);

		anim2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				listView.clearAnimation();

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView
						.getLayoutParams();

				// With the same numbers, 10 × 11 + 120 gives a 230 px top margin.
				lp.setMargins(0, dp5 * 11 + linearLayout.getHeight(), 0, 0);

				listView.setLayoutParams(lp);

			}
		});

	}

}
