/*
 * openFile resolves the uri's last segment inside the directory of the CacheManager web cache.
 * query, getType, insert, delete and update do nothing, returning null or 0.
 */
package com.jalvedex.social;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManager;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the web cache's files, read-only: a uri's last path segment names the file. */
public class PPYSocialContentProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// Does no setup; the cache directory is looked up on each request.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Requires CacheManager.initialize to have run; after destroy, getWebCache returns null
		// and this line throws. The requested mode is not used.
		File file = new File(CacheManager.getWebCache().getCacheDir(), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
