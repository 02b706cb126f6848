package com.beldario.appid552.start;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class PopUpActivity$2 extends TypeToken<ArrayList<AppItem>> {
	/** Outer activity. */
	final PopUpActivity activity;
	
	/**
	 * Initializes a new instance of the <code>PopUpActivity$2</code> class.
	 * 
	 * @param act
	 *            Outer activity.
	 */
	PopUpActivity$2 (final PopUpActivity act) {
		activity = act;
	}
}
