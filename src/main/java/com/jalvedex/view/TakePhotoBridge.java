package com.jalvedex.view;

/** Bridge for photos taken for web pages; this build keeps no pending photo request, so clear has nothing to drop. */
public final class TakePhotoBridge {
	private TakePhotoBridge() {
	}

	public static void clear() {
	}
}
