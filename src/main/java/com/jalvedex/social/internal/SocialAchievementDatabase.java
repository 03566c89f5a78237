/*
 * Keeps a set of achievement ids in one SQLite table. Ids are added, removed one at a time or all
 * at once, and read back as a sorted comma-separated list.
 */
package com.jalvedex.social.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.db.Database;

/**
 * Ids of achievements unlocked on this device whose json_unlock has not yet succeeded.
 */
public class SocialAchievementDatabase extends Database {
	public SocialAchievementDatabase(String name) {
		super(name);
		// With aid as the primary key, each id is stored at most once; IF NOT EXISTS lets every
		// construction reuse the existing table.
		db.execSQL("CREATE TABLE IF NOT EXISTS achievements (aid INTEGER PRIMARY KEY)");
	}

	public void addAchievement(int aid) {
		ContentValues cv = new ContentValues();
		cv.put("aid", aid);
		// CONFLICT_IGNORE makes adding an id that is already stored do nothing instead of raising
		// an error.
		db.insertWithOnConflict("achievements", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void deleteAchievement(int aid) {
		db.delete("achievements", "aid = ?", new String[] {String.valueOf(aid)});
	}

	public void clearAchievements() {
		db.delete("achievements", null, null);
	}

	/**
	 * The pending ids joined by commas, "" when there are none.
	 */
	public String stringList() {
		StringBuilder b = new StringBuilder();
		Cursor c = db.rawQuery("SELECT aid FROM achievements ORDER BY aid", null);
		try {
			// Rows come in ascending order and a comma goes before every id after the first, so
			// ids 7, 3 and 12 give "3,7,12".
			while (c.moveToNext()) {
				if (b.length() > 0)
					b.append(',');
				b.append(c.getInt(0));
			}
		} finally {
			c.close();
		}
		return b.toString();
	}
}
