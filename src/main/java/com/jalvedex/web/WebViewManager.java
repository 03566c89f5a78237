package com.jalvedex.web;

import java.util.ArrayList;

/** Keeps the controllers of the open web screens. */
public class WebViewManager {
	private static final WebViewManager instance = new WebViewManager();
	private final ArrayList<WebViewController> controllers = new ArrayList<WebViewController>();

	public static WebViewManager getInstance() {
		return instance;
	}

	public void add(WebViewController controller) {
		controllers.add(controller);
	}

	public void remove(WebViewController controller) {
		controllers.remove(controller);
	}

	/** Releases the controllers' location use and forgets them. */
	public void clear() {
		for (WebViewController c : new ArrayList<WebViewController>(controllers))
			c.stopLocation(true);
		controllers.clear();
	}
}
