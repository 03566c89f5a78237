package com.jalvedex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;

import java.io.File;

/**
 * A SQLite file in the app's database folder with a key/value table. Subclasses add their own
 * tables through db.
 */
public class Database {
	protected final SQLiteDatabase db;

	public Database(String name) {
		File file = Papaya.getApplicationContext().getDatabasePath(name);
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT PRIMARY KEY, v TEXT, expire INTEGER)");
	}

	/**
	 * def when the key is missing or its life time has run out.
	 */
	public String kvString(String key, String def) {
		Cursor c = db.rawQuery("SELECT v, expire FROM kv WHERE k = ?", new String[] {key});
		try {
			if (c.moveToFirst()) {
				long expire = c.getLong(1);
				if (expire < 0 || expire > System.currentTimeMillis())
					return c.getString(0);
			}
		} finally {
			c.close();
		}
		return def;
	}

	/**
	 * lifeTime is in seconds; -1 keeps the value for ever.
	 */
	public void kvSaveString(String key, String value, int lifeTime) {
		ContentValues cv = new ContentValues();
		cv.put("k", key);
		cv.put("v", value);
		cv.put("expire", lifeTime < 0 ? -1L : System.currentTimeMillis() + lifeTime * 1000L);
		db.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int kvInt(String key, int def) {
		return LangUtils.intValue(kvString(key, null), def);
	}

	public void kvSaveInt(String key, int value, int lifeTime) {
		kvSaveString(key, String.valueOf(value), lifeTime);
	}

	public void close() {
		db.close();
	}
}
