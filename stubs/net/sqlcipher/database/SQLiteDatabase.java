/*
 * Stand-in for SQLCipher's SQLiteDatabase, whose native library cannot load on the JVM. It holds
 * only the members that this project calls and hands them on to Android's own SQLite. It applies
 * no key: the file is plain SQLite. The hook's preKey runs where the key would be applied, postKey
 * after it.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {
	private final android.database.sqlite.SQLiteDatabase database;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/** Android's SQLite needs no native library of its own. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase db = new SQLiteDatabase(
				android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
		if (hook != null) {
			hook.preKey(db);
			hook.postKey(db);
		}
		return db;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	public void close() {
		database.close();
	}
}
