/*
 * Static-only class whose initialize and show have empty bodies, so calls do nothing.
 */
package com.jalvedex.ads;

import android.content.Context;

public class OfferSDKWrapper {
	private OfferSDKWrapper() {
	}

	public static void initialize(Context applicationContext) {
	}

	public static void show(Context context) {
	}
}
