/*
 * Its initialize accepts the application context and has an empty body.
 */
package com.jalvedex.service;

import android.content.Context;

/**
 * Static-only; Papaya.initialize calls initialize.
 */
public class AppManager {
	private AppManager() {
	}

	public static void initialize(Context applicationContext) {
	}
}
