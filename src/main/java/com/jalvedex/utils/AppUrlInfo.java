package com.jalvedex.utils;

import java.util.HashMap;

/**
 * App URLs pushed by the server (socket command 602), keyed by app id.
 */
public class AppUrlInfo {
	private final HashMap<Integer, String> urls = new HashMap<Integer, String>();

	public synchronized void put(int appId, String url) {
		urls.put(appId, url);
	}

	/**
	 * Nothing in the SDK listens for this data yet, so the change is only logged.
	 */
	public synchronized void fireDataStateChanged() {
		LogUtils.i("app urls updated: %s", urls);
	}
}
