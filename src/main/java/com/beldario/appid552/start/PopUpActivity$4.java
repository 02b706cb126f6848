package com.beldario.appid552.start;

import android.view.View;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.helper.IntentChooser;

import java.util.HashMap;
import java.util.Map;

class PopUpActivity$4 implements View.OnClickListener {
	
	/** Outer activity. */
	final PopUpActivity activity;
	
	final AppItem item;
	
	/**
	 * Initializes a new instance of the <code>PopUpActivity$4</code> class.
	 * 
	 * @param act
	 *            Outer activity.
	 */
	PopUpActivity$4 (final PopUpActivity act, final AppItem ai) {
		activity = act;
		item = ai;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick (final View v) {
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
