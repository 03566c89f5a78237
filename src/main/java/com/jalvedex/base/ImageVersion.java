package com.jalvedex.base;

public class ImageVersion {
	// Never polled in this build: CacheManager.getImageVersion gives null.
	public void poll() {
	}
}
