/*
 * Builds the lists of promoted apps shown by the promo cards and opens their store or web links,
 * logging each click to Flurry under the "pop up" event. getApps and getGuideApps both append a
 * phrasebook entry from createPhrasebookItem when the device language and the saved default
 * language match one of its cases. setupBannerAd and canUseOnlineMaps read preferences to decide
 * whether a banner gets a unit id and whether online maps may be used.
 */
package com.beldario.appid552.promo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.start.AppItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PromoProvider {

	/**
	 * Returns an English or German phrasebook entry, or null. A device language of "ru" or "de"
	 * with saved default "en" gives English, and "ru" or "en" with default "de" gives German; a
	 * device in "en" with default "en" gets null.
	 */
	private AppItem createPhrasebookItem(Context context) {
		MyPreferencesManager preferences = new MyPreferencesManager(context);
		String defaultLanguage = preferences.loadStringPreferences("start_default_language");

		String phraseTitle = "";
		String packageName = "";
		AppItem phraseBook = null;
		if ((Locale.getDefault().getLanguage().equals("ru") || Locale
				.getDefault().getLanguage().equals("de")) && defaultLanguage.equals("en")) {
			phraseTitle = context.getString(R.string.english_phrasebook);
			packageName = "com.mobokids.phrasebook";
			
			phraseBook = new AppItem(phraseTitle, "", packageName,
					0, R.drawable.phrasebook_icon);
		} else if ((Locale.getDefault().getLanguage().equals("ru") || Locale
				.getDefault().getLanguage().equals("en")) && defaultLanguage.equals("de")) {
			phraseTitle = context.getString(R.string.german_phrasebook);
			packageName = "com.mobokids.phrasebookde";
			
			phraseBook = new AppItem(phraseTitle, "", packageName,
					0, R.drawable.phrasebook_icon);
		} 

		return phraseBook;
	}

	/**
	 * Three fixed apps in order, one more for a Russian device locale, then the phrasebook when
	 * present, for 3 to 5 items.
	 */
	public ArrayList<AppItem> getApps(Context context) {
		ArrayList<AppItem> items = new ArrayList<AppItem>();

		AppItem mobohotels = new AppItem(context.getString(R.string.mobohotels),
				"", "com.inicall.myhotels", 0,
				R.drawable.hotel_icon);

		AppItem mobiavia = new AppItem(context.getString(R.string.mobiavia),
				"", "com.beldario.flights", 0,
				R.drawable.flights_icon);
		
		AppItem tripPlanner = new AppItem(context.getString(R.string.trip_planner),
				"", "com.beldario.tripplanner", 0,
				R.drawable.trip_planner_icon);

		items.add(mobohotels);
		items.add(mobiavia);
		
		items.add(tripPlanner);
		
		if (Locale.getDefault().getLanguage().equals("ru"))
		{
			AppItem crosswords = new AppItem(
					"Кроссворды в дорогу",
					"", "com.pumpingbrain.crosswords", 0,
					R.drawable.crossword_icon);
			items.add(crosswords);
		}

		AppItem phrasebook = createPhrasebookItem(context);
		if (phrasebook != null)
			items.add(phrasebook);

		return items;
	}

	public void openStoreLink(Context context, String packageName) {

		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("click", packageName);

		FlurryAgent.logEvent("pop up", articleParams);

		try {
			Intent viewIntent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("market://details?id=" + packageName));

			context.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ packageName));

			context.startActivity(intent);
		}
	}

	/**
	 * Sets the unit id only when the admob_number_banner preference is non-empty, and returns
	 * whether it did.
	 */
	public boolean setupBannerAd(AdView adBanner,
			MyPreferencesManager myPreferencesManager, PromoKind promoKind) {

		String bannerAdCode = myPreferencesManager
				.loadStringPreferences("admob_number_banner");

		boolean isAdEnabled = false;

		if (!bannerAdCode.isEmpty()) {
			isAdEnabled = true;
			adBanner.setAdUnitId(bannerAdCode);
		}

		return isAdEnabled;

	}

	public boolean canUseOnlineMaps(Context context,
			MyPreferencesManager myPreferencesManager) {

		int isOnlineAvailable = myPreferencesManager
				.loadIntPreferences("offline_map_access");

		Helper helper = new Helper(context);

		boolean isInternetAvailable = helper.isInternetAvailable();

		boolean canUseOnlineMaps = false;

		// An offline_map_access value of 1 forces false; any other value defers to internet
		// availability, so 0 with a connection gives true and 0 without one gives false.
		if (isOnlineAvailable == 1) {
			canUseOnlineMaps = false;
		} else if (isInternetAvailable) {
			canUseOnlineMaps = true;
		}

		return canUseOnlineMaps;
	}

	/**
	 * Four fixed apps and the optional phrasebook, with no locale-only entry, for 4 or 5 items.
	 */
	public ArrayList<AppItem> getGuideApps(Context context) {
		ArrayList<AppItem> items = new ArrayList<AppItem>();

		AppItem mobiavia = new AppItem(context.getString(R.string.mobiavia),
				"", "com.beldario.flights", 0,
				R.drawable.flights_icon);

		AppItem tripPlanner = new AppItem(
				context.getString(R.string.trip_planner), "",
				"com.beldario.tripplanner", 0,
				R.drawable.trip_planner_icon);

		AppItem cityGuides = new AppItem(
				context.getString(R.string.city_guides), "",
				"com.beldario.cityguides", 0, R.drawable.icon);

		AppItem mobohotels = new AppItem(context.getString(R.string.mobohotels),
				"", "com.inicall.myhotels", 0,
				R.drawable.hotel_icon);

		items.add(mobiavia);
		items.add(tripPlanner);
		items.add(cityGuides);

		items.add(mobohotels);

		AppItem phrasebook = createPhrasebookItem(context);
		if (phrasebook != null) {
			items.add(phrasebook);
		}

		return items;

	}
	
	public void openLink(Context context, String link) {

		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("click", link);

		FlurryAgent.logEvent("pop up", articleParams);

		// Any failure to parse or start the view intent, such as no app handling the link, shows a
		// toast instead of throwing.
		try {
			Intent viewIntent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse(link));

			context.startActivity(viewIntent);
		} catch (Exception e) {
			 Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
		}
	}
}
