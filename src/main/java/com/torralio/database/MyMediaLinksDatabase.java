/*
 * Opens an SQLCipher-encrypted database keyed by a device identifier, creates the gcLog table if
 * it is absent, and reads back the newest pending reading. openDb must run before
 * getDataMyMediaLink, which uses mDataBase, and closeDb releases it afterwards.
 */
package com.torralio.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class MyMediaLinksDatabase {
	private SQLiteDatabase mDataBase;
	private Context mContext;
	
	public MyMediaLinksDatabase(Context context) {
		mContext = context;
		
	}
	
	public void openDb() {
		
		MigrateDatabase migrateDb = new MigrateDatabase();
		// Passing this hook makes key derivation use the 4000-iteration default before the key is
		// applied.
		SQLiteDatabaseHook hook = migrateDb.useKDF4000();

		try {
			// The native SQLCipher libraries must be loaded before any database call.
			SQLiteDatabase.loadLibs(mContext);

			// Device id (IMEI), if null then fall back to the Android id
			
			TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			// The passphrase is the telephony device id, or ANDROID_ID when that is null.
			// Reopening the file needs the same value from the same device.
			String deviceId = tManager.getDeviceId(); 
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
				      Settings.Secure.ANDROID_ID);
				}
			
			mDataBase = SQLiteDatabase.openOrCreateDatabase(
					mContext.getDatabasePath("mml_biomedtrics.db"),
					deviceId,
					null,
					hook
			);
			// The table the widget reads: gcDateTime as yyyy-MM-dd HH:mm:ss text.
			mDataBase.execSQL("CREATE TABLE IF NOT EXISTS mml_gcLog (id INTEGER PRIMARY KEY, gcLevel TEXT, gcDateTime TEXT, rStatus INTEGER)");
			
		} catch(Exception e) {
			// On failure the error is only printed and mDataBase is not assigned, so later queries
			// have no open database.
			System.out.println("Exception: MyMediaLinksDatabase:");
			System.out.println(e.toString());
		}
		
	}
	
	public void closeDb() {
		if (mDataBase != null)
			mDataBase.close();
	}
	
	public List<MyMedia> getDataMyMediaLink() {
		List<MyMedia> myMediaList = null;
		Cursor cursor = null;
		try{
			myMediaList = new ArrayList<MyMedia>();
			// Selects at most one row with status 0 and a level above zero. It takes the newest by
			// date-time, since text in yyyy-MM-dd HH:mm:ss form sorts in time order.
			String query = "select * from mml_gcLog WHERE rStatus=0 AND gcLevel > 0 ORDER BY gcDateTime DESC LIMIT 1";
			cursor = mDataBase.rawQuery(query, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Read the Data
				if (cursor != null && cursor.getCount() >= 0) {
					cursor.moveToFirst();
					do {
					
						int id_index = cursor.getColumnIndex("id");
						int gcLevel_index = cursor.getColumnIndex("gcLevel");
						int gcDateTime_index = cursor.getColumnIndex("gcDateTime");
						int status_index = cursor.getColumnIndex("rStatus");
						
						int id = cursor.getInt(id_index);
						String gcLevel = cursor.getString(gcLevel_index);
						
						// Stored "9999" becomes "HI", "-9999" becomes "LO", and "120" stays "120".
						// Text that is not a number throws here, and the catch then returns null.
						int gcLevel_i = Integer.parseInt(gcLevel);
						if(gcLevel_i == 9999)
						{
							gcLevel = "HI";
							}
							else if(gcLevel_i == -9999)
							{
								gcLevel = "LO";
								}
						
						String gcDateTime = cursor.getString(gcDateTime_index);
						int status = cursor.getInt(status_index);
						myMediaList.add(new MyMedia(id, gcLevel, gcDateTime, status));
					} while (cursor.moveToNext());
					cursor.close();
				}
			}  else {
				cursor.close();
			}
		}catch (Exception e) {
			// The caller gets null on failure, an empty list when no row matches, and otherwise a
			// single element.
			myMediaList = null;
			if (cursor != null)
				cursor.close();
		}
		return myMediaList;
	}
	
}
