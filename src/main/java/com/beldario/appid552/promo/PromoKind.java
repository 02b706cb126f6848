/*
 * Two promo kinds that callers pass to PromoProvider.setupBannerAd.
 */
package com.beldario.appid552.promo;

public enum PromoKind {
	ROUTE, GALLERY
}
