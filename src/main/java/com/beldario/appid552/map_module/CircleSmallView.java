/*
 * A small round button that inflates circle_small into itself and shows an icon on a circular
 * background that turns LightBlue while pressed. Its icon and colour come from XML attributes.
 * showCircleWithAnimate and hideCircleWithAnimate slide the whole view up or down by 80 dp over
 * 500 ms by changing its bottom margin on each animation frame, so its parent must give it
 * RelativeLayout.LayoutParams. The hide path ends by setting the view to GONE.
 */
package com.beldario.appid552.map_module;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.Helper;

public class CircleSmallView extends RelativeLayout {

	/**
	 * The inner container from the layout; it carries the background and runs the animations.
	 */
	RelativeLayout linearLayout;
	ImageView icon;
	Context context;
	final String LOG_TAG = "CircleSmallView";

	/**
	 * The form a layout's inflation calls.
	 */
	public CircleSmallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * init must run before setAttrs, because setAttrs writes to the views that init looks up.
	 */
	public CircleSmallView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		init(context);
		setAttrs(attrs);

	}

	private void init(Context context) {

		this.context = context;
		inflate(this.context, R.layout.circle_small, this);

		icon = (ImageView) findViewById(R.id.circle_small_icon);
		linearLayout = (RelativeLayout) findViewById(R.id.circle_small_main);

	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setCircleBackGround(int resourceColor) {

		Resources resources = context.getResources();

		// Loads the circle shape and colours it; a copy made from its constant state is coloured
		// LightBlue for the pressed state.
		GradientDrawable drawable = (GradientDrawable) resources
				.getDrawable(R.drawable.circle);

		if (drawable != null) {
			drawable.setColor(resourceColor);

			GradientDrawable pressedDrawable = (GradientDrawable) drawable
					.getConstantState().newDrawable();
			pressedDrawable
					.setColor(context.getResources().getColor(R.color.LightBlue));

			StateListDrawable states = new StateListDrawable();
			// The pressed state is added first because a StateListDrawable uses the first matching
			// entry, and WILD_CARD matches every state.
			states.addState(new int[] { android.R.attr.state_pressed },
					pressedDrawable);
			states.addState(StateSet.WILD_CARD, drawable);

			// setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				linearLayout.setBackground(states);
			} else {
				linearLayout.setBackgroundDrawable(states);
			}

		}

	}

	private void setAttrs(AttributeSet attrs) {

		// attrs is null only when a caller passes null to a constructor; in that case no icon or
		// background is set here.
		if (attrs != null) {
			// The background colour defaults to blue. The array must be recycled after reading.
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CircleSmallView, 0, 0);

			Drawable drawable = a
					.getDrawable(R.styleable.CircleSmallView_circleSmallIcon);
			setIcon(drawable);

			int bgColor = a.getColor(
					R.styleable.CircleSmallView_circleSmallOvalColor,
					Color.BLUE);
			setCircleBackGround(bgColor);

			a.recycle();
		}

	}

	public void showCircleWithAnimate() {

		Log.d(LOG_TAG, "showCircleWithAnimate");

		setVisibility(View.VISIBLE);

		final int dp80 = (int) Helper.dipToPixels(context, 80);

		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// The margin at call time is the base, and each frame adds a share of 80 dp to it.
		final int startBottomMargin = relativeParams.bottomMargin;

		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				// With dp80 of 160 px and a start of 16 px, the margin is 96 px halfway through
				// and 176 px at the end.
				lp.bottomMargin = startBottomMargin
						+ (int) (dp80 * interpolatedTime);
				setLayoutParams(lp);
			}
		};

		anim.setDuration(500);

		linearLayout.startAnimation(anim);

	}

	public void hideCircleWithAnimate() {

		Log.d(LOG_TAG, "showCircleWithAnimate");

		setVisibility(View.VISIBLE);

		final int dp80 = (int) Helper.dipToPixels(context, 80);

		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) getLayoutParams();
		final int startBottomMargin = relativeParams.bottomMargin;

		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				// Mirrors the show case: a start of 176 px goes down to 16 px.
				lp.bottomMargin = startBottomMargin
						- (int) (dp80 * interpolatedTime);
				setLayoutParams(lp);

				// The view becomes GONE only on the final frame.
				if (interpolatedTime == 1) {
					setVisibility(GONE);
				}
			}
		};

		anim.setDuration(500);

		linearLayout.startAnimation(anim);

	}

}
