/*
 * Keeps a map point's favorite state in two stores, the user table and the markers table, and
 * mirrors that state in views. Click handlers read the state with checkObjectIdInDB and then take
 * one of three paths: insert a new row, flag an existing row, or confirm and delete. Each write
 * also sets the favorite column in the markers table. After a change, checkMarker redraws the star
 * or label and, in the list, updateCircle redraws the count circles. favoritesServerId is an
 * in-memory list of favorite ids for the current app id. It is filled in the constructor and
 * refreshed by getFavoritesServerIds, and checkObjectIdInDBFast reads only that list.
 */
package com.beldario.appid552.map_module;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.InfoWindowController;
import com.beldario.appid552.activities.MapActivity;
import com.beldario.appid552.activities.SubActivity;
import com.beldario.appid552.database.DbManager;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteHelper {
	final String LOG_TAG = "FavoriteHelper";
	Context context;
	/**
	 * Stays null unless the context is a SubActivity, and then every analytics event below is
	 * skipped.
	 */
	SubActivity subActivity = null;
	/**
	 * Read once at construction. It is written into new or updated rows and filters the cached id
	 * list.
	 */
	String appId;
	/**
	 * Holds the ids as of the last getFavoritesServerIds call. Writes made later do not show here
	 * until that method runs again.
	 */
	ArrayList<String> favoritesServerId = new ArrayList<>();

	public FavoriteHelper(Context context) {
		this.context = context;
		if (context instanceof SubActivity) {
			subActivity = (SubActivity) context;
		}
		appId = new Settings().getAppId(context);
		// Filling the cache here means constructing the helper queries the user table on the
		// calling thread.
		getFavoritesServerIds();
	}

	/**
	 * Deletes every user-table row with this server_id, whatever its favorite value, then clears
	 * the flag in the markers table. It does not touch favoritesServerId; callers refresh that
	 * list themselves.
	 */
	final void deleteFavoritePointFromDB(HashMap<String, String> item) {
		String serverId = item.get("server_id");

		DbManager dbManager = new UserTable(context);
		dbManager.delete("server_id=?", new String[] { serverId });
		dbManager.closeDatabase();

		updateFavoriteInMarkersTable(serverId, 0);
	}

	final void insertFavorite(HashMap<String, String> item) {
		String serverId = item.get("server_id");

		// Every key of item becomes a column value.
		ContentValues resultDict = new ContentValues();
		for (String key : item.keySet())
			resultDict.put(key, item.get(key));
		// Put after the copy, so it overrides any favorite value carried in the item.
		resultDict.put("favorite", 1);

		// None of the removed keys is ever written to the user table.
		resultDict.remove("tel_ext");
		resultDict.remove("website");
		resultDict.remove("email");
		resultDict.remove("opening_hours");
		resultDict.remove("descriptionUrl");
		resultDict.remove("descriptionAuthor");
		resultDict.remove("ratingPlus");
		resultDict.remove("ratingMinus");
		resultDict.remove("description");

		DbManager dbManager = new UserTable(context);
		// app_id is added only for a table version of 5 or higher with a non-empty app id. For
		// example, version 4 inserts the row without app_id.
		if (dbManager.getVersion() >= 5 && appId.equals("") == false) {
			resultDict.put("app_id", appId);
		}
		dbManager.insert(resultDict);
		dbManager.closeDatabase();

		// The markers table is updated after the user table, so both stores end up flagged.
		updateFavoriteInMarkersTable(serverId, 1);
	}

	/**
	 * Only OK acts: it deletes, refreshes the cache, redraws the view, and updates the circles.
	 * Cancel leaves everything unchanged.
	 */
	final void showDeleteDialog(final HashMap<String, String> item, final View view, final CircleView mainCircleView,
			final CircleSmallView smallCircleView, final boolean isHaveRoutes) {
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context);
		deleteDialog.setMessage(context.getString(R.string.default_are_you_sure));

		deleteDialog.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFavoritePointFromDB(item);
				getFavoritesServerIds();
				String serverId = item.get("server_id");
				checkMarker(serverId, view);
				updateCircle(mainCircleView, smallCircleView, isHaveRoutes);
			}
		});
		deleteDialog.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		deleteDialog.show();
	}

	/**
	 * Writes the live favorite count into the main circle. A count of 1 with no routes reveals the
	 * small circle if it is gone. A count of 0 brings the main circle to front and hides the small
	 * one. For example, adding the first favorite gives 1 and shows the small circle, and deleting
	 * the last one gives 0 and hides it. Any count above 1 only changes the text.
	 */
	final void updateCircle(final CircleView mainCircleView, CircleSmallView smallCircleView, boolean isHaveRoutes) {
		if (mainCircleView != null) {
			int favoriteCount = FavoriteHelper.this.getFavoriteCount();
			mainCircleView.setCircleTextWithAnimate("" + favoriteCount);
			if (favoriteCount == 1 && isHaveRoutes == false) {
				if (smallCircleView != null && smallCircleView.getVisibility() == View.GONE) {
					smallCircleView.showCircleWithAnimate();
				}
			} else if (favoriteCount == 0 && smallCircleView != null) {
				mainCircleView.bringToFront();
				smallCircleView.hideCircleWithAnimate();
			}
		}
	}

	/**
	 * Used when a row exists but is not a favorite. It sets favorite=1, and app_id under the same
	 * rule as insertFavorite, on each row with this server_id, and leaves the other columns as
	 * stored.
	 */
	final void updateFavorite(HashMap<String, String> item) {
		String serverId = item.get("server_id");

		ContentValues resultDict = new ContentValues();
		resultDict.put("favorite", 1);

		resultDict.remove("tel_ext");
		resultDict.remove("website");
		resultDict.remove("email");
		resultDict.remove("opening_hours");
		resultDict.remove("descriptionUrl");
		resultDict.remove("descriptionAuthor");
		resultDict.remove("ratingPlus");
		resultDict.remove("ratingMinus");

		DbManager dbManager = new UserTable(context);
		if (dbManager.getVersion() >= 5 && appId.equals("") == false) {
			resultDict.put("app_id", appId);
		}
		
		dbManager.update(resultDict, "server_id=?", new String[] { serverId });
		dbManager.closeDatabase();

		updateFavoriteInMarkersTable(serverId, 1);
	}

	/**
	 * The value is 1 on insert or update and 0 on delete. The markers table is opened on the
	 * database file that Settings names for this caller.
	 */
	private void updateFavoriteInMarkersTable(String serverId, int value) {
		ContentValues resultDict = new ContentValues();
		resultDict.put("favorite", value);
		Settings settings = new Settings();
		MarkersTable dbManager = new MarkersTable(context, settings.getDbFileName(context, "FavoriteHelper"));
		dbManager.update(resultDict, "server_id=?", new String[] { serverId });
		dbManager.closeDatabase();
	}

	/**
	 * A TextView gets the in-favorite or add-to-favorite text, and an ImageView gets a filled or
	 * outlined star. Other view types are left unchanged. States 1 and 2 both draw the
	 * not-favorite look.
	 */
	public void checkMarker(String objectId, View view) {
		// 0 - favorite, otherwise not a favorite
		int showHide = checkObjectIdInDB(objectId);
		ImageView imageView = null;
		if (view instanceof ImageView) {
			imageView = (ImageView) view;
		}

		TextView textView = null;
		if (view instanceof TextView) {
			textView = (TextView) view;
		}

		if (showHide == 0) {
			if (textView != null) {
				textView.setText(context.getResources().getString(R.string.contact_page_in_favorite));
			} else if (imageView != null) {
				Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(imageView);
			}
		} else {
			if (textView != null) {
				textView.setText(context.getResources().getString(R.string.contact_page_to_favorite_button));
			} else if (imageView != null) {
				Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(imageView);
			}
		}
	}

	// 0 - favorite, 1 - stored but not favorite, 2 - not stored
	public int checkObjectIdInDB(String serverId) {

		// Checking for the table first lets a missing table answer 2 without running a query.
		UserTable dbManager = new UserTable(context);
		int result = 2;
		// if table is not created, return 2 (not stored)
		if (dbManager.isTableExists()) {
			SparseArray<HashMap<String, String>> select = dbManager.select(new String[] { "favorite" }, "server_id=?", new String[] { serverId });
			dbManager.closeDatabase();
			// Only the first matching row is read. Any favorite value other than "1" gives 1.
			if (select.size() > 0) {
				if (select.get(0).get("favorite").equals("1")) {
					result = 0;
				} else {
					result = 1;
				}
			} else {
				result = 2;
			}
		}
		dbManager.closeDatabase();
		return result;
	}

	/**
	 * Makes no database access, so it can be called per row. It only sees rows tagged with this
	 * appId as of the last refresh.
	 */
	public boolean checkObjectIdInDBFast(String serverId) {
		return favoritesServerId.contains(serverId);
	}

	/**
	 * Creates the table first so the select always has a table. The count has no app_id filter, so
	 * it counts favorites of every app id.
	 */
	protected int getFavoriteCount() {
		UserTable dbManager = new UserTable(context);
		dbManager.createTableIfNotExists();
		SparseArray<HashMap<String, String>> dataList = dbManager.select(new String[] { "id" }, "favorite=?", new String[] { "1" });
		dbManager.closeDatabase();
		return dataList.size();
	}

	/**
	 * If the table doesn't exist, the old list is kept. Otherwise the list is cleared only after
	 * the query returns, then refilled.
	 */
	public void getFavoritesServerIds() {
		UserTable dbManager = new UserTable(context);
		if (dbManager.isTableExists()) {
			SparseArray<HashMap<String, String>> favoritesServerIds = dbManager.select(new String[] { "server_id" }, "favorite=? AND app_id=?", new String[] { "1", appId });
			dbManager.closeDatabase();
			favoritesServerId.clear();
			for (int i = 0; i < favoritesServerIds.size(); i++) {
				favoritesServerId.add(favoritesServerIds.get(i).get("server_id"));
			}
		}
	}

	/**
	 * Wires the info-window star. Each click re-reads the state from the database rather than the
	 * cache and acts on it. Afterwards it redraws imageView and, in a MapActivity, refreshes the
	 * map markers. Only a confirmed delete hides the info window, and none of the three paths
	 * refreshes favoritesServerId.
	 */
	public void setFavoriteClickListener(View icon, final HashMap<String, String> item, final ImageView imageView, final InfoWindowController uiListener) {

		final String serverId = item.get("server_id");
		// Used in the marker info window

		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (subActivity != null) {
					subActivity.sendEvent("favorites", "contact page", "loads");
				}
				int showHide = checkObjectIdInDB(serverId);
				if (showHide == 0) {
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "contact page", "delete press");
					}
					AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context);
					deleteDialog.setMessage(context.getString(R.string.default_are_you_sure));

					deleteDialog.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete runs first so that checkMarker reads the new state and draws
							// the outlined star.
							deleteFavoritePointFromDB(item);
							checkMarker(serverId, imageView);
							if (uiListener != null) {
								uiListener.hideInfoWindow();
							}
							// refresh markers
							if (context instanceof MapActivity) {
								((MapActivity) context).refreshMarkers(false, true);
							}
						}
					});
					deleteDialog.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					deleteDialog.show();

				} else if (showHide == 2) {
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "contact page", "insert press");
					}
					insertFavorite(item);
					checkMarker(serverId, imageView);
					if (context instanceof MapActivity) {
						((MapActivity) context).refreshMarkers(false, true);
					}
				} else {
					// State 1 means a row exists without the flag, so only favorite and app_id are
					// written.
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "contact page", "update press");
					}
					updateFavorite(item);
					checkMarker(serverId, imageView);
					if (context instanceof MapActivity) {
						((MapActivity) context).refreshMarkers(false, true);
					}
				}
			}
		});
	}

	/**
	 * Wires the list-row star with the same three-way choice, but the redraw targets the clicked
	 * view itself. Insert and update update the circles at once, while delete leaves that to the
	 * dialog's OK handler.
	 */
	public void setOnClickListenerFromMarkers(ImageView icon, final HashMap<String, String> item, final CircleView mainCircleView, final CircleSmallView smallCircleView,
			final boolean isHaveRoutes) {
		final String serverId = item.get("server_id");
		// In list markers

		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (subActivity != null) {
					subActivity.sendEvent("favorites", "map list", "loads");
				}

				int showHide = checkObjectIdInDB(serverId);

				// 0 - favorite, 1 - stored but not favorite, 2 - not stored
				if (showHide == 0) {
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "map list", "delete press");
					}
					showDeleteDialog(item, v, mainCircleView, smallCircleView, isHaveRoutes);

				} else if (showHide == 2) {
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "map list", "insert press");
					}
					// Example: one existing favorite, no routes. Inserting makes the count 2, so
					// updateCircle only changes the text.
					insertFavorite(item);
					checkMarker(serverId, v);
					updateCircle(mainCircleView, smallCircleView, isHaveRoutes);

				} else {
					if (subActivity != null) {
						subActivity.sendEvent("favorites", "map list", "update press");
					}
					updateFavorite(item);
					checkMarker(serverId, v);
					updateCircle(mainCircleView, smallCircleView, isHaveRoutes);
				}
				// Runs right after the dialog is shown, before the user answers; a confirmed delete
				// refreshes the cache itself.
				getFavoritesServerIds();
			}
		});

	}
}
