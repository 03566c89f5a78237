package com.jalvedex.web;

import android.app.Activity;
import android.location.Location;

import com.jalvedex.location.LocationMonitor;

import java.util.ArrayList;

/**
 * Owns the web views of one screen. The map methods do nothing here: this is the map-less
 * controller, and WebViewMapController overrides them.
 */
public class WebViewController implements LocationMonitor {
	private Activity ownerActivity;
	private final ArrayList<PPYWebView> webViews = new ArrayList<PPYWebView>(2);

	public Activity getOwnerActivity() {
		return ownerActivity;
	}

	public void setOwnerActivity(Activity owner) {
		ownerActivity = owner;
	}

	/** Creates a web view for the owner activity; it becomes the top one. */
	public PPYWebView newWebView() {
		PPYWebView view = new PPYWebView(ownerActivity);
		webViews.add(view);
		return view;
	}

	public PPYWebView getTopWebView() {
		return webViews.isEmpty() ? null : webViews.get(webViews.size() - 1);
	}

	public void showMap(int x, int y, int w, int h) {
	}

	public void hideMap() {
	}

	public void animateTo(int latitude, int longitude) {
	}

	/** Returns the marker added, or null when there is no map. */
	public Object addOverlay(int latitude, int longitude, String url, int pnum) {
		return null;
	}

	public void stopLocation(boolean unregister) {
	}

	public boolean canStartGPS() {
		return false;
	}

	@Override
	public void resumeMyLocation() {
	}

	@Override
	public void onBestLocation(Location loc) {
	}
}
