package com.jalvedex.db;

import android.content.Context;

import com.jalvedex.utils.LangUtils;

import java.util.Vector;

/**
 * Owns the SDK's setting database. It is opened on first use, so it comes back after clear.
 */
public class WebDatabaseManager {
	public static final String SETTING_DB = "com.jalvedex.settings";

	private static final WebDatabaseManager instance = new WebDatabaseManager();

	private Database settingDB;

	private WebDatabaseManager() {
	}

	public static WebDatabaseManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		settingDB();
	}

	public synchronized Database settingDB() {
		if (settingDB == null)
			settingDB = new Database(SETTING_DB);
		return settingDB;
	}

	// Commands 109 and 108 carry [cmd, key, value, key, value, ...]; 109 keys are stored as "feature_<key>".
	public void updateFeatureVisible(Vector data) {
		savePairs(data, "feature_");
	}

	public void serverPushedUpdate(Vector data) {
		savePairs(data, "");
	}

	private void savePairs(Vector data, String prefix) {
		Database db = settingDB();
		for (int i = 1; i + 1 < data.size(); i += 2) {
			String key = LangUtils.toString(data.get(i), null);
			Object value = data.get(i + 1);
			if (value != null)
				db.kvSaveString(prefix + key, value.toString());
		}
	}

	public synchronized void clear() {
		if (settingDB != null) {
			settingDB.close();
			settingDB = null;
		}
	}
}
