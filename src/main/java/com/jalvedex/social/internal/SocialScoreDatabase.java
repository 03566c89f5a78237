package com.jalvedex.social.internal;

import android.content.ContentValues;

import com.jalvedex.db.Database;

/**
 * The scores set on one leaderboard on this device, each with the time it was set.
 */
public class SocialScoreDatabase extends Database {
	public SocialScoreDatabase(String name) {
		super(name);
		db.execSQL("CREATE TABLE IF NOT EXISTS scores (score INTEGER, time INTEGER)");
	}

	public void addScore(int score) {
		ContentValues cv = new ContentValues();
		cv.put("score", score);
		cv.put("time", System.currentTimeMillis());
		db.insert("scores", null, cv);
	}
}
