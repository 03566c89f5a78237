package com.jalvedex.analytics;

/**
 * Static-only; Papaya.initialize calls register after the other wrappers.
 */
public class ExceptionWrapper {
	private ExceptionWrapper() {
	}

	public static void register() {
	}
}
