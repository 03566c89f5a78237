/*
 * Wraps the PPYAnalyticsTracker singleton behind static calls. initialize starts it with
 * SocialConfig.TRACKER_KEY and sends queued data at once. Track calls do nothing while no tracker
 * is held, and every failure is only logged as a warning. destroy dispatches, stops and drops the
 * tracker.
 */
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.analytics.internal.PPYAnalyticsTracker;
import com.jalvedex.social.internal.SocialConfig;
import com.jalvedex.utils.LogUtils;

public class GATrackWrapper {
	private GATrackWrapper() {
	}

	private static PPYAnalyticsTracker tracker;

	public static void initialize(Context applicationContext) {
		try {
			// The field is assigned before start, so if start or dispatch throws, later track
			// calls still reach this instance.
			tracker = PPYAnalyticsTracker.getInstance();
			tracker.start(SocialConfig.TRACKER_KEY, 30, applicationContext);
			tracker.dispatch();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to enable google analytics");
		}
	}

	public static void trackPageView(String page) {
		if (tracker != null) {
			try {
				tracker.trackPageView(page);
			} catch (Exception e) {
				LogUtils.w("Failed to track page:" + e);
			}
		}
	}

	public static void trackEvent(String category, String action, String label,
			int value) {
		if (tracker != null) {
			try {
				tracker.trackEvent(category, action, label, value);
			} catch (Exception e) {
				LogUtils.w("Failed to track event:" + e);
			}
		}
	}

	public static void dispatch() {
		try {
			if (tracker != null) {
				tracker.dispatch();
			}
		} catch (Exception e) {
			LogUtils.w("Failed to dispatch:" + e);
		}
	}

	public static void destroy() {
		if (tracker != null) {
			try {
				// Pending data is dispatched before stop is called.
				dispatch();
				tracker.stop();
			} catch (Exception e) {
				LogUtils.w("Failed to stop tracker: " + e);
			}
		}
		// Cleared even when stopping fails, so later calls do nothing until initialize runs again.
		tracker = null;
	}
}
