/*
 * Stores the referrer extra of an install-referrer broadcast in the SDK preferences.
 * sendReferrerReport later sends it once, as a json_referrer request that needs no session id. The
 * referrer_sent flag is written as soon as start returns, whatever the request's outcome. After
 * that, no further report is made.
 */
package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the install referrer (com.android.vending.INSTALL_REFERRER) until it has been reported
 * once to the server.
 */
public class PPYReferralReceiver extends BroadcastReceiver {
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_SENT = "referrer_sent";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions and a missing extra leave the stored value unchanged. A new referrer
		// overwrites the old one but does not reset referrer_sent.
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null) {
				context.getSharedPreferences(PapayaConfig.PPY_PREFERENCE, Context.MODE_PRIVATE).edit()
						.putString(KEY_REFERRER, referrer).apply();
			}
		}
	}

	public static void sendReferrerReport(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PapayaConfig.PPY_PREFERENCE, Context.MODE_PRIVATE);
		String referrer = prefs.getString(KEY_REFERRER, null);
		// Nothing is sent when no referrer has been stored or it was already reported.
		if (referrer != null && !prefs.getBoolean(KEY_SENT, false)) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("referrer", referrer);
			UrlRequest req = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl("json_referrer", params)), false);
			req.setRequireSid(false);
			req.start(false);
			prefs.edit().putBoolean(KEY_SENT, true).apply();
		}
	}
}
