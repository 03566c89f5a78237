/*
 * Checks web requests and queries made through the web cache against the request log of
 * StubHttpServer. The first test expects a request to have the session id appended, to reach the
 * server only once when started twice, and to call a MainThreadDelegate back on the main thread
 * with equal data both times. The second starts queries before any session exists and cancels
 * some. It expects the cancelled queries to report failure, the one cancelled through its request
 * to report nothing, and the rest to run only after tryLogin.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.jalvedex.*;
import com.jalvedex.social.*;
import com.jalvedex.social.internal.*;
import com.jalvedex.social.internal.web.UrlQueryRequest;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.utils.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;

/** Web requests through the web cache. */
public class WebCacheTest extends SdkTestBase {
	/**
	 * Filled by the delegates of both tests, either as "mainThread length" or as a query tag
	 * followed by "+" for a response or "-" for a failure.
	 */
	private final List<String> got = new ArrayList<>();

	@Test
	public void fetchAddsSidKeepsCacheableCallsBackOnMainThread() {
		startAndLogin();
		UrlConnection.Delegate d = new UrlConnection.MainThreadDelegate() {
			// Records the thread and the data length so the cached answer can be compared with the
			// first one.
			public void connectionFinished(UrlConnection c) { got.add(ViewUtils.isMainThread() + " " + c.getData().length); }
			public void connectionFailed(UrlConnection c, int code) { }
		};
		UrlRequest r = new UrlRequest(WebUtils.createURL("getavatarhead?uid=7"), true);
		r.setDelegate(d);
		r.start(false);
		waitFor(() -> got.size() == 1);
		// The same request object is started again; the identical entry and the single logged hit
		// below show that the cache answered.
		r.start(false); // again: from the cache
		waitFor(() -> got.size() == 2);
		assertEquals(got.get(0), got.get(1));
		assertTrue(got.get(0).startsWith("true "));
		// Exactly one logged request carries the sid set to the current session key, so the second
		// start never reached the server.
		assertEquals(1, count("/social/getavatarhead?uid=7&sid=" + SocialSessionInternal.getInstance().getSessionKey()));
	}

	@Test
	public void sidRequestsWaitForLoginInQueueOrderExpiredOrCanceledLeave() {
		// With this config, initialisation opens the registration activity, so no session exists
		// while the queries below start.
		SocialInternal.getInstance().initialize(host, config("test-key", 0));
		assertEquals(SocialRegistrationActivity.class.getName(),
				shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());
		PPYSocialQuery a = query("a"), b = query("b");
		new UrlQueryRequest(a).start(false);
		new UrlQueryRequest(b).start(true);
		new UrlQueryRequest(query("c")).start(false);
		UrlQueryRequest d = new UrlQueryRequest(query("d"));
		d.start(false);
		// d is cancelled through its request, not its query, and the expected list shows that it
		// reports nothing.
		d.cancel();
		a.cancel();
		b.cancel();
		CacheManager.getWebCache().poll();
		// The cancelled queries fail with b before a, and c has not answered yet.
		assertEquals(Arrays.asList("b-", "a-"), got);
		CacheManager.getWebCache().tryLogin();
		waitFor(() -> got.size() == 3);
		assertEquals("c+", got.get(2));
		// Only c reached the server; the cancelled queries and d never sent a request.
		assertEquals(1, count("/social/query"));
	}

	private PPYSocialQuery query(String tag) {
		return new PPYSocialQuery("papayas", new PPYSocialQuery.QueryDelegate() {
			public void onQueryResponse(PPYSocialQuery q, JSONObject j) { got.add(tag + "+"); }
			public void onQueryFailed(PPYSocialQuery q, String e) { got.add(tag + "-"); }
		});
	}

	/**
	 * Counts the requests in the log whose path and decoded query start with the prefix.
	 */
	private static long count(String prefix) {
		return StubHttpServer.requestLog().stream().filter(s -> s.startsWith(prefix)).count();
	}
}
