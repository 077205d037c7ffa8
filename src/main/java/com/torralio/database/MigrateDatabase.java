package com.torralio.database;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Hooks that run SQLCipher pragmas before the database key is applied.
 */
public class MigrateDatabase {

	public SQLiteDatabaseHook migrate() {
		 SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
				public void preKey(SQLiteDatabase database) {
					try {
		        	    // cipher_migrate is issued before keying so SQLCipher can upgrade a file
		        	    // written in an older format when the key is then applied.
		        	    Cursor myCursor = database.rawQuery("PRAGMA cipher_migrate;", new String[0]);
		        	    myCursor.close();

		        	 }catch (Exception e) {
		        		     e.printStackTrace();
		                }}
				public void postKey(SQLiteDatabase database) {
				}};
			return hook;
	 }

	 public SQLiteDatabaseHook useKDF4000() {
	        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
	            public void preKey(SQLiteDatabase database) {
	            	// Set the default KDF iteration count to 4000
	            	try {
	            	    // Running this before the key is applied sets the default iteration count
	            	    // used to derive the key given to openOrCreateDatabase.
	            	    Cursor myCursor = database.rawQuery(
	                        "PRAGMA cipher_default_kdf_iter = 4000;", 
	                        new String[0]
	              			);
	              		myCursor.close();
	            		} catch (Exception e) {
	            		e.printStackTrace();
	               }
	            }
	 		  public void postKey(SQLiteDatabase database) {
	            }};

	        return hook;
	    }
}
