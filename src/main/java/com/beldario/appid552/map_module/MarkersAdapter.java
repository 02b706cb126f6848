/*
 * Binds sorted markers to list rows. A slot whose item is null is drawn as a native ad; every
 * other slot becomes a marker row with title, icon, distance, type name, description and a
 * favorite star. The constructor reads the user's routes and the favorite count once and uses them
 * to set up the two circle views, and the routes flag is passed on to each star's click handler.
 * Type names come from the map list table and are cached per map_id. Tapping a row either returns
 * the marker to FavoriteListActivity as a result or hands it to MapActivity, and refreshListView
 * swaps in a new array and redraws.
 */
package com.beldario.appid552.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flurry.android.FlurryAgent;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.promo.NativeAdsHelper;
import com.beldario.appid552.theme.ThemeColor;
import com.beldario.appid552.database.MapList;
import com.beldario.appid552.database.RouteTable;
import com.beldario.appid552.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {
	Context context;
	CircleView circleView;
	CircleSmallView circleSmallView;
    /**
     * Sorted entries shown in order; an entry with a null item marks an ad slot.
     */
    MarkersSorted[] array;
    FavoriteHelper favoriteHelper;
    int mainColor;
    SparseArray<HashMap<String,String>> routes;
    NativeAdsHelper nativeAdsHelper;
    /**
     * True only when the route table exists and has at least one row.
     */
    boolean isUserHaveRoutes = false;
    /**
     * Cache from map_id to map_name for the type labels, filled by getTypeByMapId.
     */
    HashMap<String, String> itemTypes;

    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView distanceTv;
        TextView itemType;
        TextView descriptionTv;
        ImageView favoriteButton;
    }

    public MarkersAdapter(Context context, MarkersSorted[] list, CircleView circleView, CircleSmallView circleSmallView) {
    	itemTypes = new HashMap<>();
    	this.context = context;
        array = list;
        mainColor = new ThemeColor(this.context).getTitleColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;
        
        // Routes are read once here, so routes added later do not change isUserHaveRoutes for this
        // adapter.
        RouteTable routeTable = new RouteTable(context);
        if (routeTable.isTableExists()){
        	String[] columns = {"id", "name"};
    		routes = routeTable.select(columns, "id ASC");
    		if (routes.size() > 0){
    			isUserHaveRoutes = true;
    		}
        }
        routeTable.closeDatabase();
        
        favoriteHelper = new FavoriteHelper(this.context);
        
        int favoriteCount = favoriteHelper.getFavoriteCount();
        if (circleView != null){
        	circleView.setCircleText(favoriteCount + "");
        	// With no favorites, the counter circle vibrates.
        	if (favoriteCount == 0){
        		circleView.startVibration();
        	}
        }
        
        if (circleSmallView != null) {
        	// The small circle appears only when favorites exist and routes do not, e.g. 3
        	// favorites and 0 routes.
        	if (favoriteCount > 0 && isUserHaveRoutes == false){
        		circleSmallView.showCircleWithAnimate();
            } 
        }
        nativeAdsHelper = new NativeAdsHelper(this.context);
        Log.d("MarkersAdapter", "array.length 1 = " + array.length);
    }
    
    /**
     * Returns "" for a null or empty id, and otherwise the cached name or the name found in the
     * map list, which is then cached. When nothing is found the result is null or "", and the next
     * call for that id queries the database again.
     */
    private String getTypeByMapId(String mapId){
    	String typeName = "";
    	if (mapId != null && !mapId.equals("")){
    		typeName = itemTypes.get(mapId);
    		if (typeName == null || typeName.equals("")){
    			MapList mapList = new MapList(context, new Settings().getDbFileName(context, "MarkersAdapter"));
    			if (mapList.isTableExists()){
    				SparseArray<HashMap<String, String>> mapArray = mapList.select(
    						new String[]{"map_name"},
    						"map_id=?",
    						new String[]{mapId}, null, null, null, null);
    				if (mapArray != null && mapArray.size() > 0){
    					typeName = mapArray.get(0).get("map_name");
    					itemTypes.put(mapId, typeName);
    				}
    			}
    			mapList.closeDatabase();
    		}
    	}
    	
    	return typeName;
    }

   
    /**
     * The number of items in the list is determined by the number of markers
     * in our array.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return array.length;
    }

    /**
     * Items are not exposed through this method; always returns null.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Item ids are not used; always returns 0.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        return 0;
    }

   /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final HashMap<String, String> item = this.array[position].item;
        // A null item is an ad slot: the ad helper builds its view. If that throws
        // IllegalArgumentException, the error is reported and an empty TextView takes its place.
        if (item == null){
        	try {
        		convertView = nativeAdsHelper.createAdView(inflater, parent);               
            } catch (IllegalArgumentException nfe){
            	FlurryAgent.onError("ads", "getAdForList", nfe);
            	TextView textView = new TextView(context);
                convertView = textView;
            }
        	
        } else {
        	// A new holder on each call; the row's views are looked up again every time rather
        	// than stored on the view.
        	final ViewHolder holder = new ViewHolder();
        	
        	// When convertView is not null, we can reuse in order to save a lot of time. An ad's
        	// view, or the TextView standing in for it, holds no row and is not reused.
        	if (convertView == null || convertView instanceof FrameLayout || convertView instanceof TextView) {
        		convertView = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        	}
        	holder.title = (TextView) convertView.findViewById(R.id.contacts_listview_title);
        	holder.icon = (ImageView) convertView.findViewById(R.id.contacts_listview_icon);
        	holder.distanceTv = (TextView) convertView.findViewById(R.id.contacts_listview_cite);
        	holder.itemType = (TextView) convertView.findViewById(R.id.contacts_listview_type);
        	holder.descriptionTv = (TextView) convertView.findViewById(R.id.markers_adapter_description);
        	holder.favoriteButton = (ImageView) convertView.findViewById(R.id.contacts_listview_favorite_button);
        	
        	Object name = item.get("name");
        	if (name != null){
        		holder.title.setText(name.toString());
        	}
        
        	String iconUrl = item.get("icon_url");
        	// A missing or empty icon_url hides the icon, so a recycled row does not keep another
        	// marker's image.
        	if (iconUrl != null && !iconUrl.equals("")){
        		holder.icon.setVisibility(View.VISIBLE);
        		Picasso.with(context).load(iconUrl)
        			.placeholder(R.drawable.ic_noimage_small)
        			.into(holder.icon);
        	} else {
        		holder.icon.setVisibility(View.GONE);
        	}
        	
        	// Distance 0, as when no location was known, shows no distance.
        	if (array[position].distance != 0) {
        		final String country = Locale.getDefault().getCountry();
        		// Country codes compared are "US" and "GB"; all others get kilometres.
        		if (country.equals("US") || country.equals("GB")){
        			// Kilometres to miles, e.g. 3.218688 km / 1.609344 = 2.00 mi.
        			float mils = (float) (array[position].distance / 1.609344);
        			holder.distanceTv.setText(String.format("%.2f", mils) + " " + context.getString(R.string.default_mills));
        		} else {
            		// Two decimals in the default locale's number format, so 2.5 shows as 2.50
            		// before the kilometres label.
            		holder.distanceTv.setText(String.format("%.2f", array[position].distance).toString() + " " + context.getString(R.string.default_kilometers));
        		}
        		
        		holder.distanceTv.setTextColor(mainColor);
        	} else {
        		// Cleared so a recycled row does not keep another marker's distance.
        		holder.distanceTv.setText("");
        	}
        	
        	String itemTypeStr = getTypeByMapId(item.get("map_id"));
        	holder.itemType.setText(itemTypeStr);
		
        	String description = item.get("description");
        	if (description != null && !description.equals("")){
        		holder.descriptionTv.setVisibility(View.VISIBLE);
        		holder.descriptionTv.setText(description);
        	} else {
        		holder.descriptionTv.setVisibility(View.GONE);
        	}

        	// Star state is checked for the marker's server_id on every bind, so a toggled
        	// favorite shows after the next redraw.
        	boolean result = favoriteHelper.checkObjectIdInDBFast(item.get("server_id"));
            
            if (result){
            	Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(holder.favoriteButton);
            } else {
            	Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(holder.favoriteButton);;
            }
            
            // The favorite helper owns the star's click behaviour, and it receives both circle
            // views and the routes flag so it can update them.
            favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item, circleView, circleSmallView, isUserHaveRoutes);
            convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					open(item);
				}   	
            	
            });
        }
    	return convertView;
    }
    
    /**
     * Inside FavoriteListActivity, the marker's coordinates, name and server id go back as
     * RESULT_OK and that screen closes. In any other host the context must be a MapActivity.
     * Double.valueOf throws if the latitude or longitude text is missing or does not parse.
     */
    final void open(HashMap<String, String> item){
    	Activity activity = (Activity)context;
		if (activity instanceof FavoriteListActivity){
			Intent intent = new Intent();
			intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
			intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
			intent.putExtra("name", item.get("name"));
			intent.putExtra("search_server_id", item.get("server_id"));
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} else {
			MapActivity mapActivity = (MapActivity)context;
			mapActivity.openItem(item);
		}
    }
	    
    /*
     * Refresh the items in list.
     */
    public void refreshListView(MarkersSorted[] array){
        // The new array replaces the old one whole, and notifyDataSetChanged makes the list redraw
        // from it.
        this.array = array;
        Log.d("MarkersAdapter", "array.length 2 = " + array.length);
        this.notifyDataSetChanged();
    }
}
