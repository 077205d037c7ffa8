/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook: what runs before and after the key is applied (see
 * the stand-in SQLiteDatabase beside it).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
