package com.beldario.appid552.start;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.gson.Gson;
import com.beldario.appid552.R;
import com.beldario.appid552.helper.Helper;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.promo.PromoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PopUpActivity extends AppCompatActivity implements View.OnClickListener {
	
	ArrayList<AppItem> items = new ArrayList<AppItem>();
	
	PromoProvider promoHelper;
	
	TextView titleView;
	LinearLayout itemsContainer;
	CheckBox dontShowCheckBox;
	Button closeButton;
	
	int itemHeight;
	int itemWidth;
	
	public boolean isExpanded = false;
	
	ArrayList<NativeAppInstallAd> nativeAds = new ArrayList<NativeAppInstallAd>();
	
	private int maxItems = 2;
	
	public static String dontShowKey = "is_pop_up_dont_show";
	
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
		isExpanded = true;
		
		itemsContainer.removeAllViews();
		titleView.setText(item.title);
		dontShowCheckBox.setVisibility(View.GONE);
		
		String dataString = PreferenceManager.getDefaultSharedPreferences(this).getString("pop_game_items", "");
		items = dataString.isEmpty() ? new ArrayList<AppItem>() : new Gson().<ArrayList<AppItem>>fromJson(dataString, new PopUpActivity$2(this).getType());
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
		
		if (shouldShowOfflineMapHint()) {
			titleText += " + " + getString(R.string.map_offline_map).toLowerCase();
		}
		
		title.setText(titleText);
		
		Button button = (Button) view.findViewById(R.id.pop_up_item_button);
		button.setText(getString(R.string.buy));
		
		button.setOnClickListener(new PopUpActivity$3(this));
		
		itemsContainer.addView(view, lp);
	}
	
	private void addPromoItems() {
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
			if (app.iconRes != 0)
				Picasso.with(this).load(app.iconRes).into(icon);

			TextView title = (TextView) view.findViewById(R.id.pop_up_item_title);
			title.setText(app.title);
			
			TextView subtitle = (TextView) view.findViewById(R.id.pop_up_item_subtitle);
			subtitle.setText(app.subtitle);
			
			Button button = (Button) view.findViewById(R.id.pop_up_item_button);
			if (app.type == 3) {
				button.setText(getString(R.string.show));
			}
			
			button.setOnClickListener(new PopUpActivity$4(this, app));
			
			itemsContainer.addView(view, lp);
		}
	}
	
	public void loadItems() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String dataString = sharedPrefs.getString("pop_up_items", "");
		
		if (!dataString.isEmpty()) {
			Gson gson = new Gson();
			ArrayList<AppItem> list = gson.fromJson(dataString, new PopUpActivity$2(this).getType());
			items = list;
			
			if (items.size() == 0) {
				items = promoHelper.getGuideApps(this);
			}
		} else {
			items = promoHelper.getGuideApps(this);
		}
		
		// The purchase is offered only until it is made.
		if (new MyPreferencesManager(this).loadIntPreferences("offline_map_access") != 1)
			addDisableAdsItem();
		addPromoItems();
	}
	
	public boolean shouldShowOfflineMapHint() {
		MyPreferencesManager pref = new MyPreferencesManager(this);
    	String isPaid = pref.loadStringPreferences("is_offline_map_paid");
    	
    	String defaultLang = pref.loadStringPreferences("start_default_language");
    	String currentLang = Locale.getDefault().getLanguage();
    	
		return !isPaid.equals("0") && !defaultLang.equals(currentLang);
	}

	@Override
	public void onClick(View view) {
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
		itemHeight = (int) helper.dipToPixel(74.0F);
		itemWidth = (int) helper.dipToPixel(100.0F);
		
		titleView = (TextView) findViewById(R.id.pop_up_title);
		
		closeButton = (Button) findViewById(R.id.pop_up_close);
		closeButton.setOnClickListener(this);
		
		dontShowCheckBox = (CheckBox) findViewById(R.id.pop_up_dont_show);
		
		final MyPreferencesManager pref = new MyPreferencesManager(this);
		
		dontShowCheckBox.setOnCheckedChangeListener(new PopUpActivity$1(this, pref));
		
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
}
