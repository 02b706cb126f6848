/*
 * Lists map settings and binds row 0 to the map type preference, showing raster or vector and
 * changing it through a single-choice dialog. The user's choice is stored under
 * map_setting_type_user as 1 or 2. When the stored value is neither, the subtitle follows
 * map_setting_type_server instead.
 */
package com.beldario.appid552.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.util.Log;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;

public class MapSettingsAdapter extends BaseAdapter {
	
	Context context; 
	String[] settingsList;
	MyPreferencesManager myPreferencesManager;

	public MapSettingsAdapter(Context context, String[] settingsList) {
		this.context = context;
		this.settingsList = settingsList;
		this.myPreferencesManager = new MyPreferencesManager(this.context);
	} 
	
	@Override
	public int getCount() {
		return settingsList.length;
	}

	@Override
	public Object getItem(int id) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
	        convertView = inflater.inflate(R.layout.map_settings_item, null);
	    }
		TextView title = (TextView)convertView.findViewById(R.id.map_settings_item_title);
		TextView subtitle = (TextView)convertView.findViewById(R.id.map_settings_item_subtitle);
		// Only row 0 is bound; any other position returns the inflated view with no text and no
		// click handler.
		if (position == 0){
			// Read when the row is bound, and reused by the dialog built on click for its
			// preselection; OK rebinds the row, which reads it again.
			final int mapTypeValueUser = myPreferencesManager.loadIntPreferences("map_setting_type_user");
			if (mapTypeValueUser == 1){
				subtitle.setText(context.getString(R.string.map_settings_type_raster));
			} else if (mapTypeValueUser == 2){
				subtitle.setText(context.getString(R.string.map_settings_type_vector));
			} else if (myPreferencesManager.loadIntPreferences("map_setting_type_server") == 0) {
				subtitle.setText(context.getString(R.string.map_settings_type_raster));
			} else {
				subtitle.setText(context.getString(R.string.map_settings_type_vector));
			}
			title.setText(settingsList[position]);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
			        ad.setTitle(settingsList[0]);	  
			         String[] choices = {context.getString(R.string.map_settings_type_raster), context.getString(R.string.map_settings_type_vector)};
			         // The checked index is the stored value minus one: 1 checks raster, 2 checks
			         // vector, and 0 gives -1, which checks neither.
			         ad.setSingleChoiceItems(choices, mapTypeValueUser - 1,
			                 new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int which) {
			                	   Log.d("", "i= " + which);
	                   				// A tap saves at once, before OK is pressed, so leaving the
	                   				// dialog another way still keeps the new choice.
	                   				if (which == 0){
	                   					myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
	                   				} else if (which == 1){
	                   					myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
	                   				}
	                   			}
			         });
			        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {						 
		                	   // Only rebinds the rows, so the subtitle shows the saved type.
		                	   notifyDataSetChanged();
		                   }
		               });
			        ad.show();
				}
			});
		}
		
		return convertView;
	}

}
