/*
 * Turns a PPYSocialQuery into a web request. The query payload becomes the "payload" parameter of
 * a "query" URL on the default web host, and the request is its own connection delegate.
 * Connection results are routed to the query's delegate as success or failure. isExpired lets
 * callers drop queries that were canceled or are older than 45 seconds.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlQueryRequest extends UrlRequest implements UrlConnection.Delegate, MainThreadCallback {
	public static final int QUERY_EXPIRE_INTERVAL = 45 * 1000;
	private PPYSocialQuery query;
	/**
	 * The clock starts when the request is built, not when it is sent.
	 */
	private long startTime = System.currentTimeMillis();

	public UrlQueryRequest(PPYSocialQuery query) {
		this.query = query;
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("payload", query.getPayloadString());
		this.url = WebUtils.createURL(WebUtils.compositeUrl("query", params),
				PapayaConfig.DEFAULT_WEB_URL);
		dispatchable = true;
		setDelegate(this);
	}

	public boolean isExpired() {
		// For example, a request built at time t counts as expired once more than 45000 ms have
		// passed, such as at t+46000, or at any time once its query is canceled.
		return query.isCanceled() || System.currentTimeMillis() - startTime > QUERY_EXPIRE_INTERVAL;
	}

	@Override
	public void connectionFailed(UrlConnection conn, int errorCode) {
		PPYSocialQuery.QueryDelegate queryDelegate = query.getQueryDelegate();
		if (queryDelegate != null) {
			// A transport failure reports no error text, only null.
			queryDelegate.onQueryFailed(query, null);
		}
	}

	@Override
	public void connectionFinished(UrlConnection conn) {
		PPYSocialQuery.QueryDelegate queryDelegate = query.getQueryDelegate();
		if (queryDelegate != null) {
			// Missing data falls back to "{}", so the status reads as 0 and the query is reported
			// as failed.
			JSONObject json = WebUtils.parseJsonObject(LangUtils.utf8String(conn.getData(), "{}"));
			// Only a status of exactly 1 is success; the failure path passes the JSON "error"
			// field on to the delegate.
			if (WebUtils.getJsonInt(json, "status", 0) == 1) {
				queryDelegate.onQueryResponse(query, json);
			} else {
				queryDelegate.onQueryFailed(query, WebUtils.getJsonString(json, "error"));
			}
		}
	}
}
