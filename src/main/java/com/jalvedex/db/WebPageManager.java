package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Keeps the server's pages (name -> html) and their version in its own database, opened on first
 * use. Updates arrive as payload -1 of a json_pageupdate reply.
 */
public class WebPageManager {
	private static final WebPageManager instance = new WebPageManager();

	private PageDatabase pageDB;

	private WebPageManager() {
	}

	public static WebPageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		db();
	}

	private synchronized PageDatabase db() {
		if (pageDB == null)
			pageDB = new PageDatabase();
		return pageDB;
	}

	public int getVersion() {
		return db().kvInt("version", 0);
	}

	/**
	 * Asks for the pages newer than the stored version; the composite reply is dispatched to
	 * updatePages.
	 */
	public void sendUpdateRequest() {
		UrlRequest req = new UrlRequest(WebUtils.createURL("json_pageupdate?version=" + getVersion()), false);
		req.setRequireSid(false);
		req.setDispatchable(true);
		req.start(false);
	}

	/**
	 * Socket command 107: [107, version]; a version newer than the stored one triggers an update.
	 */
	public void checkUpdateRequest(Vector data) {
		if (LangUtils.sgetInt(data, 1) > getVersion())
			sendUpdateRequest();
	}

	/**
	 * Payload [-1, version, [[name, html], ...]].
	 */
	public void updatePages(JSONArray payload) {
		db().savePages(payload.optJSONArray(2), payload.optInt(1, 0));
	}

	/**
	 * The stored html of a page, or null.
	 */
	public String getPage(String name) {
		return db().getPage(name);
	}

	public synchronized void clear() {
		if (pageDB != null) {
			pageDB.close();
			pageDB = null;
		}
	}

	private static final class PageDatabase extends Database {
		PageDatabase() {
			super("com.jalvedex.webpages");
			db.execSQL("CREATE TABLE IF NOT EXISTS pages (name TEXT PRIMARY KEY, html TEXT)");
		}

		/**
		 * Pages and version are written in one transaction.
		 */
		void savePages(JSONArray pages, int version) {
			db.beginTransaction();
			try {
				for (int i = 0; pages != null && i < pages.length(); i++) {
					JSONArray page = pages.optJSONArray(i);
					if (page != null) {
						ContentValues cv = new ContentValues();
						cv.put("name", page.optString(0));
						cv.put("html", page.optString(1));
						db.insertWithOnConflict("pages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
				kvSaveInt("version", version, -1);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		String getPage(String name) {
			Cursor c = db.rawQuery("SELECT html FROM pages WHERE name = ?", new String[] {name});
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}
	}
}
