package com.jalvedex.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The SDK's web view: scripts on, links stay inside; native views (the map) are added as children. */
public class PPYWebView extends WebView {
	public PPYWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
	}
}
