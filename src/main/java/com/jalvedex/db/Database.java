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
		db.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT PRIMARY KEY, v TEXT)");
	}

	/** def when the key is missing. */
	public String kvString(String key, String def) {
		Cursor c = db.rawQuery("SELECT v FROM kv WHERE k = ?", new String[] {key});
		try {
			return c.moveToFirst() ? c.getString(0) : def;
		} finally {
			c.close();
		}
	}

	public void kvSaveString(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("k", key);
		cv.put("v", value);
		db.insertWithOnConflict("kv", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int kvInt(String key, int def) {
		return LangUtils.intValue(kvString(key, null), def);
	}

	/** lifeTime is not kept: values stay until overwritten (every caller passes -1, for ever). */
	public void kvSaveInt(String key, int value, int lifeTime) {
		kvSaveString(key, String.valueOf(value));
	}

	public void close() {
		db.close();
	}
}
