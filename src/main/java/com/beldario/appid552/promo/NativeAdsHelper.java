/*
 * Fills Android views with either an AdMob native express ad or a promo card for one of the apps
 * from PromoProvider.getApps. createAdView builds a list row: when the offline native code
 * preference is set, it chooses at random between an AdMob ad and an own promo, and otherwise it
 * always uses the own promo. showAd first puts a promo pop-up into the given layout through
 * showPopUp. Then, when that code is set, it loads an AdMob ad that replaces the pop-up once the
 * ad arrives. Every card built shuffles the shared items list in place. The popUpView field
 * carries the pop-up from showPopUp to loadNativeAd, so those two calls must run in that order.
 */
package com.beldario.appid552.promo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.IntentChooser;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.start.AppItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdsHelper {

	PromoProvider promoProvider;
	Context context;
	MyPreferencesManager preferences;
	/**
	 * Promo apps built once in the constructor; createMyAdView and showPopUp shuffle this list in
	 * place, so its order changes between calls.
	 */
	ArrayList<AppItem> items;
	
	/**
	 * Each showPopUp overwrites this field; loadNativeAd keeps the pop-up of its own layout.
	 */
	View popUpView = null;
	
	/**
	 * Ad unit used by createNativeAdView for list rows; showAd passes the preference value to
	 * loadNativeAd instead.
	 */
	private final String listAdUnitId = "YOUR_LIST_AD_UNIT_ID";
	private final String popUpAdUnitId = "YOUR_POP_UP_AD_UNIT_ID";
	private final String menuAdUnitId = "YOUR_MENU_AD_UNIT_ID";
	private final String detailAdUnitId = "YOUR_DETAIL_AD_UNIT_ID"; 
	
	private final String nativeLabel = "Native";
	
	public NativeAdsHelper(Context context) {
		this.context = context;
		preferences = new MyPreferencesManager(context);
		promoProvider = new PromoProvider();
		items = promoProvider.getApps(context);
	}

	/**
	 * Loads an AdMob native express ad of width × height dp under the given unit id and, once it
	 * loads, swaps it in for the pop-up captured below; if loading fails, the pop-up stays.
	 */
	private void loadNativeAd(final ViewGroup layout, String code,
			int width, int height, final AdPlacement type) {

		final NativeExpressAdView adView = new NativeExpressAdView(context);
		// this layout's pop-up, as showAd has just put it in
		final View popUp = popUpView;

		adView.setAdSize(new AdSize(width, height));
		adView.setAdUnitId(code);

		adView.loadAd(buildAdRequest());

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

				// EASY_MAP keeps the pop-up on screen for 5000 ms before the swap; every other
				// placement swaps at once.
				if (type.equals(AdPlacement.EASY_MAP)) {

					// The Handler binds to the looper of the thread running onAdLoaded, and the
					// delayed swap runs there.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// popUp is null only when no showPopUp ran before this load.
							if (popUp != null)
								layout.removeView(popUp);

							layout.addView(adView);
						}
					}, 5000);
				} else {
					if (popUp != null)
						layout.removeView(popUp);

					layout.addView(adView);
				}
			}
		});

	}

	/**
	 * A dimension in dp, as AdSize takes it: getDimension gives pixels, divided here by the density.
	 */
	private int dimensionInDp(int dimension) {
		// For example, 300dp on a screen of density 1.5: getDimension gives 450 px, and 450 / 1.5
		// = 300, which rounds to 300.
		return Math.round(context.getResources().getDimension(dimension) / context.getResources().getDisplayMetrics().density);
	}

	// create native admob ad => list
	private View createNativeAdView(LayoutInflater inflater, ViewGroup layout) {
		// attachToRoot is false, so layout only supplies layout params and the row is returned
		// unattached.
		View adView = inflater.inflate(R.layout.ads_native_list, layout, false);

		FrameLayout adLayout = (FrameLayout) adView.findViewById(R.id.ads_native_list_container);

		// The AdMob view goes into the row's FrameLayout container, sized from the native_width
		// and native_height_small dimens converted to dp, under listAdUnitId rather than the
		// preference code.
		final NativeExpressAdView admob = new NativeExpressAdView(context);

		int adWidth = dimensionInDp(R.dimen.native_width);
		int adHeight = dimensionInDp(R.dimen.native_height_small);

		admob.setAdSize(new AdSize(adWidth, adHeight));
		admob.setAdUnitId(listAdUnitId);
		admob.setBackgroundColor(Color.WHITE);

		adLayout.addView(admob);

		final ProgressBar pb = (ProgressBar) adView.findViewById(R.id.ads_native_pb);

		// Either outcome hides the spinner, so it does not outlast a finished load.
		admob.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				pb.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				pb.setVisibility(View.GONE);
			}
		});

		// bringToFront raises the spinner in its parent's drawing order so it shows over the
		// loading ad.
		pb.bringToFront();

		admob.loadAd(buildAdRequest());

		return adView;

	}

	/**
	 * Builds a fresh request for each ad: four devices are registered as test devices and five
	 * travel-related keywords are added for targeting.
	 */
	private com.google.android.gms.ads.AdRequest buildAdRequest() {
		return new AdRequest.Builder()
				.addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
				.addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
				.addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
				.addTestDevice("444A7A75CD3B316255B5E724832FE783")
				
				.addKeyword("travel").addKeyword("maps")
					.addKeyword("navigation").addKeyword("flights")
					.addKeyword("hotels").build();

	}

	// create own ad => list
	private View createMyAdView(LayoutInflater inflater, ViewGroup layout) {

		// Inflated unattached, like the AdMob row, so the caller decides where it goes.
		View adView = inflater.inflate(R.layout.ads_my_native_list, layout, false);

		// Shuffling the shared list and then taking index 0 picks a random app; the shuffle also
		// changes the order that showPopUp later sees.
		Collections.shuffle(items);

		// With no apps, the inflated row is returned with its layout defaults.
		if (items.size() > 0) {

			final AppItem currentItem = items.get(0);
			
			ImageView icon = (ImageView) adView.findViewById(R.id.ads_my_native_icon);
			
			// An iconRes of 0 means no drawable, so the icon keeps its layout default.
			if (currentItem.iconRes != 0) {				
				Picasso.with(context).load(currentItem.iconRes).into(icon);
			}

			TextView title = (TextView) adView.findViewById(R.id.ads_my_native_title);
			title.setText(currentItem.title);

			TextView subtitle = (TextView) adView.findViewById(R.id.ads_my_native_subtitle);
			subtitle.setText(currentItem.subtitle);

			Button button = (Button) adView.findViewById(R.id.ads_my_native_button);
			// Type 3 only relabels the button; the click handler below acts on types 0, 1 and 2
			// alone.
			if (currentItem.type == 3)
				button.setText(context.getString(R.string.show));

			button.setOnClickListener(new View.OnClickListener() {

				// type: 0 = store app, 1 = intent chooser, 2 = web link
				@Override
				public void onClick(View v) {

					// Type 0 goes through openStoreLink, which logs its own event; types 1 and 2
					// first log a "my ads" event with the link under the key "list".
					if (currentItem.type == 0)
						promoProvider.openStoreLink(context, currentItem.link);
					else if (currentItem.type == 1) {

						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("list", currentItem.link);

						FlurryAgent.logEvent("my ads", articleParams);

						new IntentChooser(context, currentItem.link, null, null);
					}
					else if (currentItem.type == 2) {					
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("list", currentItem.link);

						FlurryAgent.logEvent("my ads", articleParams);
						
						promoProvider.openLink(context, currentItem.link);
					}
				}
			});
		}
		
		return adView;

	}
	
	/**
	 * Returns a list row: with the offline native code preference set, a coin flip picks an AdMob
	 * ad or an own promo; with it empty, always an own promo.
	 */
	public View createAdView(LayoutInflater inflater, ViewGroup layout) {
		View adView = null;
		
		String nativeAdCode = preferences
				.loadStringPreferences("admob_number_native_offline");
		
		// if there is native admob => random my ad or google admob
		if (!nativeAdCode.isEmpty()) {

			boolean nativeAdsEnabled = new Random().nextBoolean();
			if (nativeAdsEnabled) {
				adView = createNativeAdView(inflater, layout);
			} else {
				adView = createMyAdView(inflater, layout);
			}
		} else {
			// only my ad
			adView = createMyAdView(inflater, layout);
		}
		
		return adView;
	}

	/**
	 * Sizes the AdMob ad by placement, shows the own pop-up, then loads AdMob only when the
	 * offline native code preference is non-empty.
	 */
	public void showAd(ViewGroup layout, AdPlacement type) {

		String nativeAdCode = preferences.loadStringPreferences("admob_number_native_offline");		
		int width = 0;
		int height = 0;
		
		// POP_UP, DETAIL_PAGE and SETTINGS use the full native_height; EASY_MAP uses
		// native_height_small; MAIN_MENU matches no branch and keeps 0 × 0.
		if (type.equals(AdPlacement.EASY_MAP)) {
			width = dimensionInDp(R.dimen.native_width);
			height = dimensionInDp(R.dimen.native_height_small);
		} else if (type.equals(AdPlacement.POP_UP)) {
			width = dimensionInDp(R.dimen.native_width);
			height = dimensionInDp(R.dimen.native_height);
		} else if (type.equals(AdPlacement.DETAIL_PAGE) || type.equals(AdPlacement.SETTINGS)) {
			width = dimensionInDp(R.dimen.native_width);
			height = dimensionInDp(R.dimen.native_height);
		}
		
		// showPopUp must come first: it sets popUpView, which loadNativeAd captures as the view to
		// replace.
		showPopUp(layout, type);
				
		if (!nativeAdCode.isEmpty()) {	
			Log.d("NativeAdsHelper", "type = " + type);
			loadNativeAd(layout, nativeAdCode,width, height, type);
		}
	}

	/**
	 * Inflates a promo card for a random app, stores it in popUpView and adds it to layout.
	 */
	public void showPopUp(ViewGroup layout, final AdPlacement type) {
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// popUpView is reset even when no app exists; it then holds a card that is never added.
		popUpView = inflater.inflate(R.layout.pop_up_item, layout, false);
		
		Collections.shuffle(items);
		
		Log.d("NativeAdsHelper", "popUpItems.size() = " + items.size());
		Log.d("NativeAdsHelper", "type = " + type);

		if (items.size() > 0) {

			final AppItem currentItem = items.get(0);

			ImageView icon = (ImageView) popUpView.findViewById(R.id.pop_up_item_icon);
			
			if (currentItem.iconRes != 0) {
				Picasso.with(context).load(currentItem.iconRes).into(icon);
			}

			TextView title = (TextView) popUpView.findViewById(R.id.pop_up_item_title);
			title.setText(currentItem.title);

			TextView subtitle = (TextView) popUpView.findViewById(R.id.pop_up_item_subtitle);
			subtitle.setText(currentItem.subtitle);

			Button button = (Button) popUpView.findViewById(R.id.pop_up_item_button);
			if (currentItem.type == 3)
				button.setText(context.getString(R.string.show));

			// The placement becomes the Flurry parameter key: POP_UP gives "pop_up", DETAIL_PAGE
			// "detail_page" and MAIN_MENU "main", while EASY_MAP and SETTINGS get an empty key.
			String placement = "";
			
			switch (type) {
				case POP_UP:
					placement = "pop_up";
					break;
				case DETAIL_PAGE:			
					placement = "detail_page";
					break;
				case MAIN_MENU:
					placement = "main";
					break;
				default:
					placement = "";
			} 
			
			// Copied into a final local so the click listener can capture it.
			final String placementMessage = placement;	
			
			button.setOnClickListener(new View.OnClickListener() {

				// type: 0 = store app, 1 = intent chooser, 2 = web link
				@Override
				public void onClick(View v) {

					// Same dispatch as in createMyAdView, but the event key is the placement
					// instead of "list".
					if (currentItem.type == 0)
						promoProvider.openStoreLink(context, currentItem.link);
					else if (currentItem.type == 1) {

						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put(placementMessage, currentItem.link);

						FlurryAgent.logEvent("my ads", articleParams);

						new IntentChooser(context, currentItem.link, null, null);
					} 
					else if (currentItem.type == 2) {					
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put(placementMessage, currentItem.link);

						FlurryAgent.logEvent("my ads", articleParams);
						
						promoProvider.openLink(context, currentItem.link);
					}
				}
			});
			
			// Added only when an app was shown; loadNativeAd later removes it from this same
			// layout.
			layout.addView(popUpView);
		}
	}
}
