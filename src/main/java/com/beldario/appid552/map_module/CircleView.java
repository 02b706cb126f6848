/*
 * A round button with an icon and a text label that inflates circle into itself. It draws a
 * circular background that turns LightBlue while pressed, and reads the icon, background colour
 * and text colour from XML attributes. The other methods set the label or icon, or run rotate or
 * vibrate animations loaded from anim resources on the inner container.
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
import android.util.StateSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid552.R;

public class CircleView extends LinearLayout {

	/**
	 * The inner container from the layout; it holds the background and runs every animation.
	 */
	RelativeLayout linearLayout;
	ImageView icon;
	TextView textView;
	Context context;

	/**
	 * The form a layout's inflation calls.
	 */
	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * init has to run before setAttrs, which writes to the views that init finds.
	 */
	public CircleView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		init(context);
		setAttrs(attrs);

	}

	private void init(Context context) {

		this.context = context;
		inflate(this.context, R.layout.circle, this);

		icon = (ImageView) findViewById(R.id.circle_icon);

		linearLayout = (RelativeLayout) findViewById(R.id.circle_main);
		textView = (TextView) findViewById(R.id.circle_text);

	}

	public void setCircleText(String text) {
		textView.setText(text);
	}
	
	

	public void setCircleTextWithAnimate(String text) {
		// Both rotations run on the inner container, and the text is set between the two starts.
		startRotateTo180();
		textView.setText(text);
		startRotateTo360();
	}

	public void setCircleTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setCircleBackGround(int resourceColor) {

		Resources resources = context.getResources();

		GradientDrawable drawable = (GradientDrawable) resources
				.getDrawable(R.drawable.circle);

		if (drawable != null) {
			drawable.setColor(resourceColor);

			// A second drawable from the same constant state, recoloured LightBlue, is used for
			// the pressed state.
			GradientDrawable pressedDrawable = (GradientDrawable) drawable
					.getConstantState().newDrawable();
			pressedDrawable.setColor(context.getResources().getColor(
					R.color.LightBlue));

			StateListDrawable states = new StateListDrawable();
			// Pressed comes first because a StateListDrawable takes the first matching entry;
			// WILD_CARD matches every state and acts as the fallback.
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

		// Without attrs, no icon, background or text colour is applied here.
		if (attrs != null) {
			// The background colour defaults to blue and the text colour to white.
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CircleView, 0, 0);

			Drawable drawable = a
					.getDrawable(R.styleable.CircleView_circleIcon);
			setIcon(drawable);

			int bgColor = a.getColor(
					R.styleable.CircleView_circleOvalColor, Color.BLUE);
			setCircleBackGround(bgColor);

			int textColor = a.getColor(R.styleable.CircleView_circleTextColor,
					Color.WHITE);
			setCircleTextColor(textColor);

			a.recycle();
		}

	}

	private void startRotateTo180() {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.rotate_around_center_point_180);
		linearLayout.startAnimation(anim);
	}

	private void startRotateTo360() {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.rotate_around_center_point_360);
		linearLayout.startAnimation(anim);
	}

	public void startVibration() {
		// Loaded on each call, so every call starts a new vibrate animation on the inner
		// container.
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.vibrate);
		linearLayout.startAnimation(anim);
	}

}
