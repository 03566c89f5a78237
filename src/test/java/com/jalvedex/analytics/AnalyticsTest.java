/*
 * Checks that the init hits are logged once the dispatch period has passed, and that the install
 * referrer reaches the server only once, even across a second login.
 */
package com.jalvedex.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalvedex.*;
import com.jalvedex.social.internal.*;
import com.jalvedex.stubserver.StubHttpServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Page views and events queued and dispatched. */
public class AnalyticsTest extends SdkTestBase {
	@Test
	public void hitsLoggedOnDispatchAndReferrerSentOnce() {
		// The referrer arrives before the SDK is started.
		new PPYReferralReceiver().onReceive(host,
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		startAndLogin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the dispatch period
		assertTrue(logged("page /sdk_init"));
		assertTrue(logged("event sdk/init/com.jalvedex/0"));
		PPYReferralReceiver.sendReferrerReport(host);
		String key = SocialSessionInternal.getInstance().getSessionKey();
		CacheManager.getWebCache().tryLogin();
		// A new session key shows that the second login has finished before the request log is
		// counted.
		waitFor(() -> !key.equals(SocialSessionInternal.getInstance().getSessionKey()));
		assertEquals(1, StubHttpServer.requestLog().stream().filter(s -> s.contains("json_referrer")).count());
	}

	private static boolean logged(String hit) {
		// A hit is matched against the end of a PPYSocial log line.
		return ShadowLog.getLogsForTag("PPYSocial").stream().anyMatch(l -> l.msg.endsWith(": " + hit));
	}
}
