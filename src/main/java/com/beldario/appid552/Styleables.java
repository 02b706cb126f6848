package com.beldario.appid552;

/**
 * Attribute sets of the app's custom views, read by index. Each array is in the index order the
 * views read and in ascending id order, as obtainStyledAttributes needs (res/values/attrs.xml).
 */
public final class Styleables {

    /** 0 default image, 1 info icon */
    public static final int[] LicenseImageView = { R.attr.licenseDefaultImage, R.attr.licenseInfoImage };

    /** 0 title, 1 background colour, 2 image */
    public static final int[] TitledImageView = { R.attr.titledCaption, R.attr.titledColor, R.attr.titledImage };

    /** 0 icon, 1 background colour, 2 text colour */
    public static final int[] CircleView = { R.attr.circleIcon, R.attr.circleOvalColor, R.attr.circleTextColor };

    /** 0 icon, 1 background colour */
    public static final int[] CircleSmallView = { R.attr.circleSmallIcon, R.attr.circleSmallOvalColor };
}
