package com.jalvedex.base;

public class ImageVersion {
	// PapayaThread polls this each tick; nothing in this build feeds it image versions.
	public void poll() {
	}
}
