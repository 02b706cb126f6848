/*
 * Lets the user pick which invitation categories to be notified about and stores each choice as a
 * boolean preference. On a normal launch after the choices have been saved once, onCreate skips
 * the screen and opens the map. On the first launch, or when started with the from_settings extra,
 * it shows the checkboxes and restores saved states. The Next button saves the states, schedules
 * an alarm through AlarmHelper and leaves through goToMap. Saving also sets is_invitation_set, the
 * flag that makes later plain launches skip this screen.
 */
package com.beldario.appid552.invitation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.notifications.AlarmHelper;
import com.beldario.appid552.theme.ThemeColor;

public class NotificationSettingsActivity extends AppCompatActivity {

	/**
	 * Created in code only on Honeycomb and later; on older versions it stays null, so every use
	 * checks for null and invitation_switch is then neither loaded nor saved.
	 */
	Switch enableSwitch;
	CheckBox carsCheckBox;
	CheckBox eventsCheckBox;
	CheckBox medicineCheckBox;
	CheckBox travelsCheckBox;
	CheckBox financeCheckBox;
	CheckBox animalsCheckBox;
	CheckBox cinemaCheckBox;
	CheckBox tourismCheckBox;
	CheckBox clothesCheckBox;
	CheckBox foodCheckBox;
	CheckBox beautyCheckBox;
	MyPreferencesManager preferencesManager;
	/**
	 * True when the caller passed from_settings; it decides whether goToMap just finishes or opens
	 * the map, and it stops onCreate from skipping the screen.
	 */
	boolean fromSettings = false;
    final String logTag = "NotificationSettingsActivity";

	private void loadCheckStates() {
        // Nothing is restored until the states have been saved once, so on the first visit each
        // checkbox keeps its layout default and the switch stays on.
        if (preferencesManager.loadBooleanPreferences("is_invitation_set")) {

        carsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_cars"));

        eventsCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_events"));

        medicineCheckBox.setChecked(preferencesManager
                .loadBooleanPreferences("invitation_medicine"));

        travelsCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_travels"));

        financeCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_finance"));

        animalsCheckBox.setChecked(preferencesManager
                .loadBooleanPreferences("invitation_animals"));

        cinemaCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_cinema"));

        tourismCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_tourism"));

        clothesCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_clothes"));

        foodCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_food"));

        beautyCheckBox
                .setChecked(preferencesManager.loadBooleanPreferences("invitation_beauty"));


        // This runs after the switch listener is attached in onCreate, so restoring a stored false
        // changes the switch state, fires the listener and hides the checkbox group.
        if (enableSwitch != null)
            enableSwitch.setChecked(preferencesManager.loadBooleanPreferences("invitation_switch"));
        }

    }

    final void scheduleNotifications() {
        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.scheduleNextDayAlarm();
    }

	/**
	 * Writes each checkbox state under the same invitation_ key that loadCheckStates reads it
	 * from.
	 */
	final void saveCheckStates() {

		preferencesManager.saveBooleanPreferences("invitation_cars",
				carsCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_events",
				eventsCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_medicine",
				medicineCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_travels",
				travelsCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_finance",
				financeCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_animals",
				animalsCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_cinema",
				cinemaCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_tourism",
				tourismCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_clothes",
				clothesCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_food",
				foodCheckBox.isChecked());

		preferencesManager.saveBooleanPreferences("invitation_beauty",
				beautyCheckBox.isChecked());

		if (enableSwitch != null)
			preferencesManager.saveBooleanPreferences("invitation_switch",
					enableSwitch.isChecked());

		// Written after the category flags, this makes loadCheckStates restore states and makes
		// onCreate skip this screen on later launches without from_settings.
		preferencesManager.saveBooleanPreferences("is_invitation_set", true);
	}

	final void goToMap() {
		// When opened from settings, finishing returns to the caller. Otherwise the map is started
		// with map_trigger set to online_map and this activity stays below it, unless the onCreate
		// skip path finishes it.
		if (fromSettings) {
			finish();
		} else {
			Intent i = new Intent(NotificationSettingsActivity.this,
					GetDirectionsActivity.class);
			i.putExtra("map_trigger", "online_map");
			startActivity(i);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferencesManager = new MyPreferencesManager(this);

		// Defaults to false when the extra is absent, which allows the skip below.
		fromSettings = getIntent().getBooleanExtra("from_settings", false);

		// On this path no layout is set and every view field stays null, so nothing else here may
		// touch them; the activity finishes, so back from the map does not come to it.
		if (preferencesManager.loadBooleanPreferences("is_invitation_set")
				&& !fromSettings) {
			goToMap();
			finish();

		} else {

			setContentView(R.layout.invitation_notification);

			final Button nextButton = (Button) findViewById(R.id.invitation_next_button);

			ThemeColor theme = new ThemeColor(this);

			nextButton.setBackgroundColor(theme.getTitleColor());

			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// States are saved before the alarm is scheduled and the screen is left, so
					// they are stored whichever way goToMap exits.
					saveCheckStates();
                    scheduleNotifications();
					goToMap();
				}

			});

			final LinearLayout checkboxLayout = (LinearLayout) findViewById(R.id.invitation_notification_checkboxes);
			// The on/off switch is added only on Honeycomb and later, into the
			// invitation_for_switch container, and it shows or hides the checkbox group.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				LinearLayout sw = (LinearLayout) (findViewById(R.id.invitation_for_switch));
				enableSwitch = new Switch(this);
				enableSwitch.setChecked(true);
				sw.addView(enableSwitch);

				// show or hide the checkboxes with the switch

				enableSwitch.setOnCheckedChangeListener(

				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							enableSwitch
									.setText(getString(R.string.default_yes));

							checkboxLayout.setVisibility(View.VISIBLE);

						} else {

							enableSwitch.setText(getString(R.string.default_no));
							checkboxLayout.setVisibility(View.GONE);
						}

					}
				});

			}

			carsCheckBox = (CheckBox) findViewById(R.id.invitation_cars);

			eventsCheckBox = (CheckBox) findViewById(R.id.invitation_events);

			medicineCheckBox = (CheckBox) findViewById(R.id.invitation_medicine);

			travelsCheckBox = (CheckBox) findViewById(R.id.invitation_travels);

			financeCheckBox = (CheckBox) findViewById(R.id.invitation_finance);

			animalsCheckBox = (CheckBox) findViewById(R.id.invitation_animals);

			cinemaCheckBox = (CheckBox) findViewById(R.id.invitation_cinema);

			tourismCheckBox = (CheckBox) findViewById(R.id.invitation_tourism);

			clothesCheckBox = (CheckBox) findViewById(R.id.invitation_clothes);

			foodCheckBox = (CheckBox) findViewById(R.id.invitation_food);

			beautyCheckBox = (CheckBox) findViewById(R.id.invitation_beauty);

			// Must stay after the lookups above, because it sets every checkbox field and would
			// fail on an unassigned one.
			loadCheckStates();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The early-exit path finishes in onCreate, so this does not run there.
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		ThemeColor tc = new ThemeColor(this);
		if (actionBar != null) {
			// The action bar takes the theme's title colour, the same colour as the Next button,
			// but only on Honeycomb and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				actionBar.setBackgroundDrawable(new ColorDrawable(tc.getTitleColor()));

	}
	}

}
