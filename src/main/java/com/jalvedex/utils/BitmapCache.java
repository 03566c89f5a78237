package com.jalvedex.utils;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, least recently used dropped first once more than max are held. The no-argument
 * form keeps every entry.
 */
public class BitmapCache {
	private final LinkedHashMap<String, Bitmap> map;

	public BitmapCache() {
		this(Integer.MAX_VALUE);
	}

	public BitmapCache(final int max) {
		map = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > max;
			}
		};
	}

	public synchronized Bitmap get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		map.put(key, bitmap);
	}

	public synchronized void clear() {
		map.clear();
	}
}
