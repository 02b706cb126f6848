/*
 * Installs a downloaded map database on the IntentService worker thread. onHandleIntent takes the
 * new hash from the intent, resolves the target file names through Settings, and copies
 * main.sqlite from the mobotex folder on external storage into the app's databases folder. If that
 * file is missing or unreadable, it keeps the current database. If the table check fails, it
 * copies a language-specific main.sqlite from assets instead. Afterwards it deletes the downloaded
 * .sqlite files, saves the new hash and build date only after a successful copy, re-applies
 * favorite flags to markers and opens the offline map. The fields newHash, dbFileName and
 * currentDbFileName are set at the start of onHandleIntent, and the helper methods read them.
 */
package com.beldario.appid552.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid552.R;
import com.beldario.appid552.activities.GetDirectionsActivity;
import com.beldario.appid552.database.MainMenu;
import com.beldario.appid552.database.MarkersTable;
import com.beldario.appid552.database.UserTable;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class CopyDatabaseService extends IntentService {

	final String logTag = "CopyDatabaseService";
	Tracker tracker;
	
	/**
	 * Holds the "newHash" extra. It stays "" without an intent and becomes null if the extra is
	 * absent; both cases block the hash save.
	 */
	String newHash = "";
	/**
	 * Target file name in the databases folder, written by both copyFile and
	 * copyDatabaseFromAssets.
	 */
	String dbFileName = "";  
	/**
	 * Name of the database that MainMenu and MarkersTable open for the table check and the
	 * favorite update.
	 */
	String currentDbFileName = "";
	
	public CopyDatabaseService() {
		super("CopyDatabaseService");  
	}

	/**
	 * Copies in 1 KB chunks and returns true only if every read, write and close succeeds. Any
	 * IOException returns false and can leave dst partly written. The finally block closes both
	 * streams again quietly, which covers the exception path.
	 */
	private boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			
			byte[] buff = new byte[1024];
			int len;        
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}
	
	// избранное лежит в таблице юзера, при обновлении скопированной БД проставляем для точек флаг избранного 
	private void updateFavoriteMarkers () {
		
		// Favorites are read from the user database, and that connection is closed before the
		// markers database is opened.
		UserTable user = new UserTable (this);
		SparseArray<HashMap<String, String>> favorites = user.select (new String[] {"server_id"}, "favorite=?", new String[] {"1"});
		user.closeDatabase();
		
		MarkersTable marker = new MarkersTable(this, currentDbFileName);
				
		for (int i=0; i < favorites.size(); i++) {

			// проверяем, существует ли такая точка в БД
			HashMap <String, String> point = favorites.get (i);
			String serverId = point.get("server_id");
			
			// A favorite whose server_id no longer exists in the new markers database is skipped;
			// it stays marked only in the user table.
			SparseArray<HashMap<String, String>> listPoints = marker.select(new String[] {
					"id" }, "server_id=?",
					new String[] { serverId });
			
			// если таковая есть, выставляем ей флаг избранного
			if (listPoints.size() > 0) {
				Log.d (logTag, "Обновили точку "+serverId);
				ContentValues cv = new ContentValues ();
				cv.put ("favorite", "1");				
				marker.update(cv, "server_id=?", new String[] { serverId });  				
			}						
		}
		
		marker.closeDatabase();
	}
	
	/**
	 * A service has no task of its own, so starting an activity needs FLAG_ACTIVITY_NEW_TASK. On
	 * Honeycomb and later, CLEAR_TASK also drops the existing task so the map starts fresh.
	 */
	private void openOfflineMap () {
		
		Intent intent = new Intent (this, GetDirectionsActivity.class);	
		// только показываем карту
		intent.putExtra("map_trigger", "offline_map");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK));
		else
			startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	public void copyDatabaseFromAssets() {
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {

			// The path of user_db.sqlite is used only to find the databases folder.
			File databasePath = getDatabasePath("user_db.sqlite");
			String databaseFolder = databasePath.getParent();
			
			String lang = Locale.getDefault().getLanguage();
			
			// Supported languages use their own assets folder; any other falls back to "en/". E.g.
			// "de" opens "de/main.sqlite", while "uk" opens "en/main.sqlite".
			if ((!lang.equals("ru")) && (!lang.equals("de"))
					&& (!lang.equals("fr")) && (!lang.equals("es"))
					&& (!lang.equals("pt")) && (!lang.equals("it"))
					&& (!lang.equals("ja")) && (!lang.equals("zh"))
					&& (!lang.equals("ko")))
				lang = "en/";
			else
				lang = Locale.getDefault().getLanguage() + "/";
			
			myInput  = getAssets().open(lang+"main.sqlite"); 
			
			String outputFileName = databaseFolder + "/"+dbFileName;
			
			sendAnalyticsEvent("start", "db updater", "copy database to " + outputFileName);
			Log.d(logTag, "outputFileName= "+outputFileName);
			
			myOutput = new FileOutputStream(outputFileName);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (IOException e) {
			// Failure is only reported to analytics. The caller finds out by running isTableExists
			// again.
			sendAnalyticsEvent("start", "db updater", "copy database IOException");
		} finally {
			IOUtils.closeQuietly(myOutput);
			IOUtils.closeQuietly(myInput);
		}

	}
	
	/**
	 * tracker is created in onHandleIntent before the first call, so this must not run earlier. An
	 * empty or null label becomes "load".
	 */
	public void sendAnalyticsEvent(String eventCategory, String eventAction, String eventLabel) {
		if (eventLabel == null || eventLabel.isEmpty())
			eventLabel = "load";
	
		tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory(eventCategory)
	    	.setAction(eventAction)
	    	.setLabel(eventLabel)
	    	.build());
	}
	
	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override 
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.d(logTag, "onStartCommand");
		
		// получение хеша новой БД
		if (intent != null)	
			newHash = intent.getStringExtra("newHash");
		
		// The tracker must exist before the first sendAnalyticsEvent a few lines below.
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);		
		MyPreferencesManager preferences = new MyPreferencesManager (this);
		
		sendAnalyticsEvent("start", "db updater", "service is started");
		
		Settings settings = new Settings ();
		// dbFileName is where the copy is written; currentDbFileName below is what the table check
		// and marker update open.
		dbFileName = settings.getDbFileNameIfDbNotExisting(this);
		
		Settings settingsCurrent = new Settings ();
		currentDbFileName = settingsCurrent.getDbFileNameIfDbNotExisting(this);
		
		// копируем файл
		File src = new File (Environment.getExternalStorageDirectory().getPath()+"/mobotex/main.sqlite");
		
		UserTable user = new UserTable (this);
		user.closeDatabase();
		
		String databaseFolder = getDatabasePath("user_db.sqlite").getParent();
		File dst = new File (databaseFolder+"/"+dbFileName);		
		boolean copied = false;
		
		// скачанный файл недоступен: пробуем обойтись имеющейся БД или копией из assets
		if (!src.exists() || !src.canRead()) {
			
			Log.d(logTag, "Копирование скаченной БД невозможно");
			
			sendAnalyticsEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
			
			if (!src.exists()) 
				sendAnalyticsEvent("start", "db updater", "service copy impossible - from isn't exist!");
			else if (!src.canRead())
				sendAnalyticsEvent("start", "db updater", "service copy impossible - from can't read!");
			else if (!dst.canWrite())
				sendAnalyticsEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");		
			
			// если таблицы нет, копируем БД в databases из assets
			MainMenu menu = new MainMenu(this, currentDbFileName);
			// If the table exists, the current database is kept and the map is opened. Execution
			// then continues into the cleanup below with copied still false.
			boolean existTable = menu.isTableExists();
			
			if (existTable) {
				sendAnalyticsEvent("start", "db updater", "service copy impossible, table exist");
				openOfflineMap (); 
			}
			else {
				// Copies from assets, then checks again with the same MainMenu instance to see
				// whether the copy produced the table.
				copyDatabaseFromAssets();
						
				existTable = menu.isTableExists();
			
				if (existTable) {
					sendAnalyticsEvent("start", "db updater", "service copy impossible, copied");	 
					menu.closeDatabase();
					openOfflineMap ();
					// This is the only early return. It skips file deletion, the favorite update
					// and the map-type preference, and copied stays false.
					return;
				} else {
					sendAnalyticsEvent("start", "db updater", "service copy impossible, table isn't exist");
					openOfflineMap ();
				}		
			}
			
			menu.closeDatabase();
			
		} else {
			
			// copied becomes true only here, and it gates both the hash save and the build-date
			// save below.
			if (copyFile (src, dst)) {
				copied = true;
				
				sendAnalyticsEvent("start", "db updater", "service copy complete");

				Log.d(logTag, "Копирование выполнено");
				
			} else {
				Log.d(logTag, "Ошибка копирования");
				
				sendAnalyticsEvent("start", "db updater", "service copy file error");
			}
		}
		
		// удаляем все файлы с расширением *.sqlite из папки mobotex
		File directory = new File (Environment.getExternalStorageDirectory().getPath()+"/mobotex");
		// listFiles returns null when the folder is missing or unreadable. Otherwise every .sqlite
		// file is removed, including src, whether or not the copy worked.
		File[] files = directory.listFiles();

		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.getName().endsWith(".sqlite")) {
					file.delete();
				}
			}
		}
		
		Log.d (logTag, "Выполнили удаление старых файлов");		
		
		// запись нового хеша: only once the download is installed, so a failed update stays due
		if (copied && newHash != null && !newHash.equals("")) {
			// Same key that MainStart reads. Saving the hash together with is_db_need_update = 0
			// is what makes MainStart's isDatabaseReady return true on the next launch.
			preferences.saveStringPreferences ("sqlite_hash_" + new Settings().getAppId(this), newHash);
			preferences.saveIntPreferences ("is_db_need_update", 0); // помечаем что обновлять не надо
		}
		
		// переносим дату сборки БД с сервера в ключ устройства
		String dbDate = preferences.loadStringPreferences("db_build_date_server");
		// The server build date is stored as the device date only after a successful copy.
		if (copied && !dbDate.isEmpty()) {
			preferences.saveStringPreferences("db_build_date_device", dbDate);
		}
		
		// сохраняем маркеры с флагом избранного
		updateFavoriteMarkers();	
		
    	// Written on every run that gets this far, including runs where the copy failed.
    	preferences.saveIntPreferences("map_setting_type_user", 2);
    				 											
		Log.d(logTag, "Запустили MainActivity");
		
		// запускаем основной активити
		openOfflineMap ();
	}

}
