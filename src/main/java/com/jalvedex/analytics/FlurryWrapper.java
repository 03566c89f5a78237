/*
 * Its initialize accepts the application context and has an empty body.
 */
package com.jalvedex.analytics;

import android.content.Context;

/**
 * Static-only; Papaya.initialize calls initialize.
 */
public class FlurryWrapper {
	private FlurryWrapper() {
	}

	public static void initialize(Context applicationContext) {
	}
}
