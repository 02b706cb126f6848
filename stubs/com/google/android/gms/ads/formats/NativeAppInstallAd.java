package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' NativeAppInstallAd (play-services-ads): used as a type only.
 */
public abstract class NativeAppInstallAd {
}
