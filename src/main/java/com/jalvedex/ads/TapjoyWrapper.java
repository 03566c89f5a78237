/*
 * Static-only class whose initialize and destroy have empty bodies and do nothing.
 */
package com.jalvedex.ads;

import android.app.Application;

public class TapjoyWrapper {
	private TapjoyWrapper() {
	}

	public static void initialize(Application applicationContext) {
	}

	public static void destroy() {
	}
}
