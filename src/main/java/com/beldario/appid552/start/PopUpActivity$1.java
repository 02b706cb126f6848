package com.beldario.appid552.start;

import android.widget.CompoundButton;

import com.beldario.appid552.helper.MyPreferencesManager;

class PopUpActivity$1 implements CompoundButton.OnCheckedChangeListener {
	/** Outer activity. */
	final PopUpActivity activity;
	
	final MyPreferencesManager manager;
	
	/**
	 * Initializes a new instance of the <code>PopUpActivity$1</code> class.
	 * 
	 * @param act
	 *            Outer activity.
	 */
	PopUpActivity$1 (final PopUpActivity act, final MyPreferencesManager pref) {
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
