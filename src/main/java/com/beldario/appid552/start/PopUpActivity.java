/*
 * Pop-up that lists promoted apps. loadItems reads a JSON list from default shared preferences
 * (falling back to PromoProvider's guide apps), may add a buy row first, then shows up to maxItems
 * shuffled items as inflated rows. Each row button gets a PromoItemClickListener that acts on the
 * item type; type 3 swaps the list for the game items through expandView. The close button returns
 * to the list through resetView when expanded, and finishes otherwise. The views found in
 * onCreate, items and isExpanded are shared state, so onCreate must run before any list method.
 */
package com.beldario.appid552.start;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.billing.BillingActivity;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.IntentChooser;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.promo.PromoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PopUpActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Replaced as a whole by loadItems and expandView, then shuffled in place by addPromoItems.
	 */
	ArrayList<AppItem> items = new ArrayList<AppItem>();
	
	PromoProvider promoHelper;
	
	TextView titleView;
	LinearLayout itemsContainer;
	CheckBox dontShowCheckBox;
	Button closeButton;
	
	/**
	 * Row height in pixels, set in onCreate and used for every inflated row.
	 */
	int itemHeight;
	int itemWidth;
	
	/**
	 * Decides whether the close button goes back to the list or finishes the activity.
	 */
	public boolean isExpanded = false;
	
	ArrayList<NativeAppInstallAd> nativeAds = new ArrayList<NativeAppInstallAd>();
	
	/**
	 * onCreate raises this to 3 before the first loadItems, so at most three promo rows are shown.
	 */
	private int maxItems = 2;
	
	/**
	 * Boolean preference key written by the "don't show" checkbox.
	 */
	public static String dontShowKey = "is_pop_up_dont_show";
	
	/**
	 * Undoes expandView. The container is cleared first because loadItems only appends, and
	 * reloading brings the buy row back.
	 */
	private void resetView() {
		isExpanded = false;
		
		itemsContainer.removeAllViews();
		titleView.setText(getString(R.string.our_applications));
		dontShowCheckBox.setVisibility(View.VISIBLE);
		closeButton.setText(getString(R.string.close));
		
		loadItems();
	}
	
	/**
	 * The expanded view of a "show" item (type 3): the config's game items, stored as
	 * pop_game_items. Close then goes back to the list (resetView).
	 */
	void expandView(AppItem item) {
		// While expanded, the checkbox is hidden and the close button returns to the list instead
		// of finishing.
		isExpanded = true;
		
		itemsContainer.removeAllViews();
		titleView.setText(item.title);
		dontShowCheckBox.setVisibility(View.GONE);
		
		String dataString = PreferenceManager.getDefaultSharedPreferences(this).getString("pop_game_items", "");
		// A missing pop_game_items value gives an empty list, so only the title is shown.
		items = dataString.isEmpty() ? new ArrayList<AppItem>() : new Gson().<ArrayList<AppItem>>fromJson(dataString, new AppItemListType(this).getType());
		addPromoItems();
	}

	private void addDisableAdsItem() {		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pop_up_item, null);
		
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
		
		ImageView icon = (ImageView) view.findViewById(R.id.pop_up_item_icon);
		Picasso.with(this).load(R.drawable.icon).into(icon);
		
		TextView title = (TextView) view.findViewById(R.id.pop_up_item_title);
		String titleText = getString(R.string.disable_advertising);
		
		// Adds the offline-map wording when shouldShowOfflineMapHint holds.
		if (shouldShowOfflineMapHint()) {
			titleText += " + " + getString(R.string.map_offline_map).toLowerCase();
		}
		
		title.setText(titleText);
		
		Button button = (Button) view.findViewById(R.id.pop_up_item_button);
		button.setText(getString(R.string.buy));
		
		// Tapping buy opens BillingActivity and closes the pop-up.
		button.setOnClickListener(new BuyClickListener(this));
		
		itemsContainer.addView(view, lp);
	}
	
	private void addPromoItems() {
		// Shuffling in place makes each load show a random subset; e.g. 5 items with maxItems 3
		// show 3 of them, while a single item shows just that one.
		Collections.shuffle(items);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int count = items.size();
		count = count > maxItems ? maxItems : count;
		
		for (int i = 0; i < count; i++) {
			AppItem app = items.get(i);
			
			View view = inflater.inflate(R.layout.pop_up_item, null);
			
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
			
			ImageView icon = (ImageView) view.findViewById(R.id.pop_up_item_icon);
			// An iconRes of 0 leaves the icon the layout provides.
			if (app.iconRes != 0)
				Picasso.with(this).load(app.iconRes).into(icon);

			TextView title = (TextView) view.findViewById(R.id.pop_up_item_title);
			title.setText(app.title);
			
			TextView subtitle = (TextView) view.findViewById(R.id.pop_up_item_subtitle);
			subtitle.setText(app.subtitle);
			
			Button button = (Button) view.findViewById(R.id.pop_up_item_button);
			// Only type 3 items get the "show" label; the others keep the button text from the
			// layout.
			if (app.type == 3) {
				button.setText(getString(R.string.show));
			}
			
			button.setOnClickListener(new PromoItemClickListener(this, app));
			
			itemsContainer.addView(view, lp);
		}
	}
	
	public void loadItems() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String dataString = sharedPrefs.getString("pop_up_items", "");
		
		if (!dataString.isEmpty()) {
			Gson gson = new Gson();
			ArrayList<AppItem> list = gson.fromJson(dataString, new AppItemListType(this).getType());
			items = list;
			
			// An empty stored JSON list also falls back to the guide apps.
			if (items.size() == 0) {
				items = promoHelper.getGuideApps(this);
			}
		} else {
			items = promoHelper.getGuideApps(this);
		}
		
		// The purchase is offered only until it is made.
		if (new MyPreferencesManager(this).loadIntPreferences("offline_map_access") != 1)
			addDisableAdsItem();
		// The buy row is added before the promo rows, so it always appears first.
		addPromoItems();
	}
	
	public boolean shouldShowOfflineMapHint() {
		MyPreferencesManager pref = new MyPreferencesManager(this);
    	String isPaid = pref.loadStringPreferences("is_offline_map_paid");
    	
    	String defaultLang = pref.loadStringPreferences("start_default_language");
    	String currentLang = Locale.getDefault().getLanguage();
    	
		// True when is_offline_map_paid is anything but "0" and the saved default language differs
		// from the device language; e.g. a stored "en" on a "de" device gives true.
		return !isPaid.equals("0") && !defaultLang.equals(currentLang);
	}

	@Override
	public void onClick(View view) {
		// The close button is the only view using this listener; item buttons have their own
		// listeners.
		switch (view.getId()) {
		    case R.id.pop_up_close:
		    	if (isExpanded) {
		    		resetView();
		    	} else {
			    	finish ();
		    	}					    	
		    	
		    	break;
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.pop_up);
		
		promoHelper = new PromoProvider();
		
		Helper helper = new Helper(this);
		// Rows are 74 dp tall, converted to pixels once here.
		itemHeight = (int) helper.dipToPixel(74.0F);
		itemWidth = (int) helper.dipToPixel(100.0F);
		
		titleView = (TextView) findViewById(R.id.pop_up_title);
		
		closeButton = (Button) findViewById(R.id.pop_up_close);
		closeButton.setOnClickListener(this);
		
		dontShowCheckBox = (CheckBox) findViewById(R.id.pop_up_dont_show);
		
		final MyPreferencesManager pref = new MyPreferencesManager(this);
		
		dontShowCheckBox.setOnCheckedChangeListener(new DontShowListener(this, pref));
		
		itemsContainer = (LinearLayout) findViewById(R.id.pop_up_main);
		if (itemsContainer != null)
			itemsContainer.removeAllViews();

		maxItems = 3;
		
		loadItems();
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	/**
	 * Saves the checkbox state under dontShowKey on every change, so no separate save step is
	 * needed.
	 */
	static class DontShowListener implements CompoundButton.OnCheckedChangeListener {
		/** Outer activity. */
		final PopUpActivity activity;
	
		final MyPreferencesManager manager;
	
		/**
		 * Initializes a new instance of the <code>DontShowListener</code> class.
		 * 
		 * @param act
		 *            Outer activity.
		 */
		DontShowListener (final PopUpActivity act, final MyPreferencesManager pref) {
			activity = act;
			manager = pref;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked) {
			manager.saveBooleanPreferences(PopUpActivity.dontShowKey, isChecked);
		}
	
	}
	
	/**
	 * Subclassing TypeToken keeps the generic ArrayList<AppItem> type at runtime, so Gson builds
	 * AppItem elements instead of maps.
	 */
	static class AppItemListType extends TypeToken<ArrayList<AppItem>> {
		/** Outer activity. */
		final PopUpActivity activity;
	
		/**
		 * Initializes a new instance of the <code>AppItemListType</code> class.
		 * 
		 * @param act
		 *            Outer activity.
		 */
		AppItemListType (final PopUpActivity act) {
			activity = act;
		}
	}
	
	static class BuyClickListener implements View.OnClickListener {
	
		/** Outer activity. */
		final PopUpActivity activity;
	
		/**
		 * Initializes a new instance of the <code>BuyClickListener</code> class.
		 * 
		 * @param act
		 *            Outer activity.
		 */
		BuyClickListener (final PopUpActivity act) {
			activity = act;
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick (final View v) {
			Intent intent = new Intent(activity, BillingActivity.class);
			// The "from" extra tells BillingActivity the purchase started in the pop-up.
			intent.putExtra("from", "popup");
			activity.startActivity(intent);
			activity.finish();
		}
	
	}
	
	static class PromoItemClickListener implements View.OnClickListener {
	
		/** Outer activity. */
		final PopUpActivity activity;
	
		final AppItem item;
	
		/**
		 * Initializes a new instance of the <code>PromoItemClickListener</code> class.
		 * 
		 * @param act
		 *            Outer activity.
		 */
		PromoItemClickListener (final PopUpActivity act, final AppItem ai) {
			activity = act;
			item = ai;
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick (final View v) {
			// Type 0 opens a store link, 1 a chooser, 2 a plain link, and 3 expands the game list.
			// Any other type does nothing. Only types 1 and 2 log a "pop up" event with the
			// clicked link.
			if (item.type == 0) {					
				activity.promoHelper.openStoreLink(activity, item.link);
			} else if (item.type == 1) {
				String eventName = "pop up";
				Map articleParams = new HashMap();
				articleParams.put("click", item.link);
				FlurryAgent.logEvent(eventName, articleParams);
			
				new IntentChooser(activity, item.link, null, null);
			} else if (item.type == 2) {
				String eventName = "pop up";
				Map articleParams = new HashMap();
				articleParams.put("click", item.link);
				FlurryAgent.logEvent(eventName, articleParams);
			
				activity.promoHelper.openLink(activity, item.link);
			} else if (item.type == 3) {
				activity.expandView(item);
			}
		}
	}
}
