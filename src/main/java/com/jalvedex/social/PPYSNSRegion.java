/*
 * Two regions, each carrying a display string in region.
 */
package com.jalvedex.social;

public enum PPYSNSRegion {
	GLOBAL("Global"), CHINA("China");

	public final String region;

	PPYSNSRegion(String region) {
		this.region = region;
	}
}
