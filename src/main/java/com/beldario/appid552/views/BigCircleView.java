/*
 * Image view for XML layouts, through its two-argument constructor. It draws an unscaled, centred
 * icon on the circle background. setPressedBackground swaps that background for a state list.
 */
package com.beldario.appid552.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid552.R;

/**
 * Round image button: its icon centred on the circle drawable, which takes the pressed colour
 * while it is pressed.
 */
public class BigCircleView extends ImageView {

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER);
        setBackgroundResource(R.drawable.circle);
    }

    public void setPressedBackground(int color) {
        // mutate gives this drawable its own state, so setColor does not recolour other circle
        // drawables loaded from the same resource.
        GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        pressedDrawable.setColor(color);

        // The first matching state wins, so pressed comes before the wild card.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        // A fresh copy, not mutated, serves every other state and keeps the resource's own colour.
        states.addState(StateSet.WILD_CARD, getResources().getDrawable(R.drawable.circle));
        setBackgroundDrawable(states);
    }
}
