/*
 * Builds a named request whose parameters build up through chained put calls and are turned into
 * one JSON object by getPayloadString. The delegate and the cancel flag are only held here, for
 * whatever sends the query and reports its outcome.
 */
package com.jalvedex.social;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named server query; it is sent as the JSON payload {"name":<name>,"params":{<fields>...}}.
 */
public class PPYSocialQuery {
	public interface QueryDelegate {
		void onQueryResponse(PPYSocialQuery query, JSONObject json);

		void onQueryFailed(PPYSocialQuery query, String error);
	}

	private final String name;
	private final QueryDelegate delegate;
	private final JSONObject fields = new JSONObject();
	/**
	 * Volatile, so a cancel made on one thread is seen by another thread that later calls
	 * isCanceled; setting it changes nothing else in this class.
	 */
	private volatile boolean canceled = false;

	public PPYSocialQuery(String name, QueryDelegate delegate) {
		this.name = name;
		this.delegate = delegate;
	}

	public PPYSocialQuery put(String key, Object value) {
		try {
			// Byte arrays go in as Base64 text with no line breaks, since JSON has no raw bytes. A
			// JSONException, such as from a NaN double, is logged and the field is left out, and
			// the query is still returned for chaining.
			fields.put(key, value instanceof byte[] ? IOUtils.Base64.encode((byte[]) value) : value);
		} catch (JSONException e) {
			LogUtils.w(e, "Failed to put %s into query %s", key, name);
		}
		return this;
	}

	public String getPayloadString() {
		try {
			// The fields object is nested as it is, so the payload holds every put made before
			// this call; a JSONException gives null.
			return new JSONObject().put("name", name).put("params", fields).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public QueryDelegate getQueryDelegate() {
		return delegate;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void cancel() {
		canceled = true;
	}
}
