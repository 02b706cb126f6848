package com.beldario.appid552.start;

import android.content.Intent;
import android.view.View;

import com.beldario.appid552.billing.BillingActivity;

class PopUpActivity$3 implements View.OnClickListener {
	
	/** Outer activity. */
	final PopUpActivity activity;
	
	/**
	 * Initializes a new instance of the <code>PopUpActivity$3</code> class.
	 * 
	 * @param act
	 *            Outer activity.
	 */
	PopUpActivity$3 (final PopUpActivity act) {
		activity = act;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick (final View v) {
		Intent intent = new Intent(activity, BillingActivity.class);
		intent.putExtra("from", "popup");
		activity.startActivity(intent);
		activity.finish();
	}
	
}
