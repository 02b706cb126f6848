/*
 * Shows the sale screen and hands buying to BillingHelper. onCreate creates the helper and logs a
 * "show" event. The sale button logs a click and calls checkPremium(true), and the billing result
 * that comes back with request code 1001 goes to onPurchaseResult.
 */
package com.beldario.appid552.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.billing.BillingHelper;

import java.util.HashMap;
import java.util.Map;

public class SaleActivity extends AppCompatActivity implements View.OnClickListener {
	
	BillingHelper billing;
	
	private void startPurchase() {
    	billing.checkPremium(true);
	}
	
	public void logAnalyticsEvent(String section, String action, String param) {
		// An empty or null param becomes "load", so the action key always carries a value; e.g.
		// ("sale", "buy click", null) logs {"buy click": "load"} under "sale".
		if (param == null || param.isEmpty())
			param = "load";

		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put(action, param);
		FlurryAgent.logEvent(section, articleParams);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1001 is forwarded to billing; any other result is dropped here.
		if (requestCode == 1001) {
			billing.onPurchaseResult(resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sale_button:
				logAnalyticsEvent("sale", "buy click", "loads");
				startPurchase();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.sale);

		Button saleButton = (Button) findViewById(R.id.sale_button);
		if (saleButton != null)
			saleButton.setOnClickListener(this);
		
		// billing is created only here, so startPurchase and onActivityResult rely on onCreate
		// having run first.
		billing = new BillingHelper(this, true, "sale");
		logAnalyticsEvent("buy", "sale", "show");

		billing.runDelayed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
}
