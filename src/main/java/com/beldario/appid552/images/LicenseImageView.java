/*
 * Compound view that shows a picture with an info icon and an optional photo-count badge, all
 * inflated from license_imageview into this RelativeLayout. Every constructor ends in the
 * three-argument one, which first inflates and finds the child views and only then applies XML
 * attributes, because the setters write to those children. Callers then pass a URL for Picasso to
 * load and the credit texts that the info icon shows in a dialog.
 */
package com.beldario.appid552.images;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid552.R;

public class LicenseImageView extends RelativeLayout {
    ImageView image;
    ImageView info;
    TextView photoAmount;
    ImageView morePhotoIcon;

    Context context;

    /**
     * Chains to the two-argument constructor with no attributes, so setAttrs skips styling.
     */
    public LicenseImageView(Context context) {
        this(context, null);
    }

    public LicenseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LicenseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        setAttrs(attrs);
    }

    private void init(Context context){
        this.context = context;

        View.inflate(this.context, R.layout.license_imageview, this);

        image = (ImageView) findViewById(R.id.license_imageview_image);
        info = (ImageView) findViewById(R.id.license_imageview_info);
        morePhotoIcon = (ImageView) findViewById(R.id.license_imageview_more_photo);
        photoAmount = (TextView) findViewById(R.id.license_imageview_photo_amount);
    }

    /**
     * Without attrs, as when built from code, the default and info drawables keep whatever the
     * layout gave them.
     */
    private void setAttrs(AttributeSet attrs) {
        if (attrs != null) {
            // After recycle the TypedArray must not be read again.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LicenseImageView, 0, 0);
            setDefaultImage(a.getDrawable(R.styleable.LicenseImageView_licenseDefaultImage));
            setInfoImage(a.getDrawable(R.styleable.LicenseImageView_licenseInfoImage));
            a.recycle();
        }
    }

    public void setDefaultImage(Drawable drawable){
        image.setImageDrawable(drawable);
    }

    /**
     * Codes 0 to 3 map to CENTER_CROP, CENTER, CENTER_INSIDE and FIT_CENTER; any other value
     * leaves the current scale type unchanged.
     */
    public void setImageScaleType(int scaleType){
        if(scaleType == 0){
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else if (scaleType == 1){
            image.setScaleType(ImageView.ScaleType.CENTER);
        }else if (scaleType == 2){
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }else if (scaleType == 3){
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

    }

    public void setInfoImage(Drawable drawable){
        info.setImageDrawable(drawable);
    }

    /**
     * Makes the info icon visible and captures the three strings now; the dialog itself is built
     * afresh on each tap, so repeated taps open new dialogs with the same text.
     */
    public void setImageInfo(final String author, final String imageName, final String license){
        info.setVisibility(VISIBLE);
        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View  alertDialogView= View.inflate(context, R.layout.license_imageview_alert, null);

                TextView authorView = (TextView) alertDialogView.findViewById(R.id.license_imageview_alert_author);
                TextView licenseView = (TextView) alertDialogView.findViewById(R.id.license_imageview_alert_license);
                TextView imageNameView = (TextView) alertDialogView.findViewById(R.id.license_imageview_alert_link);
                // Each text is parsed as HTML and given LinkMovementMethod so that links in the
                // author, licence or name can be tapped inside the dialog.
                authorView.setMovementMethod(LinkMovementMethod.getInstance());

                authorView.setText(Html.fromHtml(author));
                licenseView.setMovementMethod(LinkMovementMethod.getInstance());
                licenseView.setText(Html.fromHtml(license));
                imageNameView.setMovementMethod(LinkMovementMethod.getInstance());
                imageNameView.setText(Html.fromHtml(imageName));
                builder.setView(alertDialogView);
                // The OK listener is empty; the button only closes the dialog.
                builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    public void setImageByUrl(String url){
        // The same no-image drawable serves as placeholder while loading and as error image, so a
        // failed load looks like one still pending.
        Picasso.with(context).load(url).error(R.drawable.ic_noimage_big).placeholder(R.drawable.ic_noimage_big).into(image);
    }

    public void setPhotoAmount(String amount){
        // The icon and the count become visible together; nothing in this class hides them again.
        morePhotoIcon.setVisibility(VISIBLE);
        photoAmount.setVisibility(VISIBLE);
        photoAmount.setText(amount);
    }
}
