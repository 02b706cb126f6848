/*
 * Names the screen spots where a promo card or AdMob ad can appear.
 */
package com.beldario.appid552.promo;

public enum AdPlacement {
	MAIN_MENU, 
	DETAIL_PAGE, 
	POP_UP,
	
	EASY_MAP,
	SETTINGS
}
