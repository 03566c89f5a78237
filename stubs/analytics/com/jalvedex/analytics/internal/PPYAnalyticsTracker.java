// Stand-in for an outside analytics tracker library (page views and events, dispatched in batches).
// It keeps the hits in memory and writes them to the log on dispatch (also every period while started).
package com.jalvedex.analytics.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PPYAnalyticsTracker {
	private static final PPYAnalyticsTracker instance = new PPYAnalyticsTracker();

	private final List<String> hits = new ArrayList<String>();
	private String key;
	private int periodSeconds;
	private Handler handler;
	/** Dispatches every periodSeconds while started, as the tracker does on its own. */
	private final Runnable periodic = new Runnable() {
		public void run() {
			dispatch();
			handler.postDelayed(this, periodSeconds * 1000L);
		}
	};

	private PPYAnalyticsTracker() {
	}

	public static PPYAnalyticsTracker getInstance() {
		return instance;
	}

	public synchronized void start(String key, int periodSeconds, Context context) {
		stop();
		this.key = key;
		this.periodSeconds = periodSeconds;
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(periodic, periodSeconds * 1000L);
	}

	public synchronized void trackPageView(String page) {
		hits.add("page " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void dispatch() {
		for (String hit : hits) {
			LogUtils.i("analytics[%s, every %ds]: %s", key, periodSeconds, hit);
		}
		hits.clear();
	}

	public synchronized void stop() {
		key = null;
		if (handler != null) {
			handler.removeCallbacks(periodic);
		}
	}
}
