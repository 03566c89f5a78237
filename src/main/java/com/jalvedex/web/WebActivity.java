/*
 * Hosts one full-screen web view for the intent and loads the requested page, either from the
 * network or from the copy kept by WebPageManager. Whether location-based services are supported
 * decides which controller is used. The controller is registered with WebViewManager while the
 * screen lives and creates the web view bound to this activity. onDestroy unregisters it and stops
 * its location use.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.LBSWrapper;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;

/**
 * The SDK's web screen. Extras: WebConstants.Extras.ACTIVE_TAB_URL (the page, relative to the web
 * host), HINTED_TITLE, and "online": false loads the page kept by WebPageManager.
 */
public class WebActivity extends Activity {
	private WebViewController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra(WebConstants.Extras.HINTED_TITLE);
		if (title != null)
			setTitle(title);
		FrameLayout content = new FrameLayout(this);
		setContentView(content);
		controller = LBSWrapper.SUPPORT_LBS ? new WebViewMapController() : new WebViewController();
		// The owner has to be set before newWebView, which builds the view on it.
		controller.setOwnerActivity(this);
		WebViewManager.getInstance().add(controller);
		PPYWebView web = controller.newWebView();
		content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		load(web, intent.getStringExtra(WebConstants.Extras.ACTIVE_TAB_URL),
				intent.getBooleanExtra("online", true));
	}

	private void load(PPYWebView web, String page, boolean online) {
		if (page != null && page.endsWith("://")) // a bare scheme ("friends://" of the chat tab): its static page
			page = "static_" + page.substring(0, page.length() - 3);
		URL url = page == null ? null : WebUtils.createURL(page);
		if (!online) {
			// Stored pages are looked up without the query, so "a.html?x=1" reads "a.html". The
			// full URL is still passed as the base, so relative links resolve against it. A
			// missing page loads as empty HTML.
			int q = page.indexOf('?');
			String html = WebPageManager.getInstance().getPage(q < 0 ? page : page.substring(0, q));
			web.loadDataWithBaseURL(url == null ? null : url.toString(), LangUtils.nullAsEmpty(html),
					"text/html", "UTF-8", null);
		} else if (url == null) {
			LogUtils.w("Can't open page %s", page);
		} else {
			// the session key goes only to pages on the SDK's own web host
			String sid = url.getHost().equals(PapayaConfig.DEFAULT_WEB_URL.getHost())
					? SocialSessionInternal.getInstance().getSessionKey() : null;
			// withSid leaves the URL as it is when sid is null, which happens for other hosts or
			// when there is no session key yet.
			web.loadUrl(WebCache.withSid(url, sid));
		}
	}

	@Override
	protected void onDestroy() {
		WebViewManager.getInstance().remove(controller);
		// The controller drops out of the manager first, so a later WebViewManager.clear won't
		// stop it a second time.
		controller.stopLocation(true);
		super.onDestroy();
	}
}
