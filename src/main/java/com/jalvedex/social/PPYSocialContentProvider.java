package com.jalvedex.social;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves the web cache's files, read-only, for uris whose path is /cache/<file>. */
public class PPYSocialContentProvider extends ContentProvider {
	private static final String PREFIX = "/cache/";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath();
		if (path == null || !path.startsWith(PREFIX))
			throw new FileNotFoundException(uri.toString());
		File dir = CacheManager.getWebCache().getCacheDir();
		File file = new File(dir, path.substring(PREFIX.length()));
		try {
			// Only files inside the cache directory ("../" must not leave it).
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				throw new FileNotFoundException(uri.toString());
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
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
