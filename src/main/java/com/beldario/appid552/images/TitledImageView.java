/*
 * Compound view showing a picture and a caption over a background colour, inflated from
 * titled_image_view into itself. The constructor inflates, looks up the children and then applies
 * XML attributes, an order the setters rely on because they write to those children.
 */
package com.beldario.appid552.images;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid552.R;

/**
 * Image and title on a coloured layout, configured from R.styleable.TitledImageView.
 */
public class TitledImageView extends RelativeLayout {
    private ImageView image;
    private TextView title;
    private RelativeLayout layout;

    /**
     * This three-argument constructor is the only one, and it casts the context to Activity to get
     * its inflater, so the view must be created with an Activity context.
     */
    public TitledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.titled_image_view, this, true);
        setUpViews();
        setAttrs(attrs);
    }

    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitledImageView, 0, 0);
            // Without titledColor the background defaults to white; a missing caption or image is
            // passed on as null.
            setColor(a.getColor(R.styleable.TitledImageView_titledColor, Color.WHITE));
            setTitle(a.getString(R.styleable.TitledImageView_titledCaption));
            setImage(a.getDrawable(R.styleable.TitledImageView_titledImage));
            a.recycle();
        }
    }

    private void setUpViews() {
        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        layout = (RelativeLayout) findViewById(R.id.layout);
    }

    public void setColor(int color) {
        layout.setBackgroundColor(color);
    }

    public void setImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}
