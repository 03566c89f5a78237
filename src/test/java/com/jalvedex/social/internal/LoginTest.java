/*
 * Covers SDK start and login against StubHttpServer: start-up toasts and the start count, the page
 * download, the credential file that a login stores and sends back, account changes told to a
 * delegate, and the retry timing when offline or failing. relogin forces a new login and waits for
 * the session key to change, so the request it returns is the newest json_login in the log.
 */
package com.jalvedex.social.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.os.Looper;

import com.jalvedex.*;
import com.jalvedex.db.*;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.utils.*;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.json.JSONArray;
import org.junit.*;
import org.robolectric.shadows.ShadowToast;

/** Starting the SDK, login and the session. */
public class LoginTest extends SdkTestBase {
	private final SocialInternal sdk = SocialInternal.getInstance();
	private final SocialSessionInternal session = SocialSessionInternal.getInstance();
	private final List<String> heard = new ArrayList<>();
	private final PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
		// Each session update records the nickname, and each account change records "from>to"; the
		// test compares the whole sequence.
		public void onSessionUpdated() { heard.add(session.getNickname()); }
		public void onScoreUpdated() { }
		public void onAccountChanged(int from, int to) { heard.add(from + ">" + to); }
	};

	@Test
	public void startWarnsCountsUpdatesPagesAndLogsIn() {
		sdk.initialize(host, config("dev-key", 3));
		assertTrue(ShadowToast.showedToast("Enabled dev mode of Papaya Social SDK"));
		assertEquals(2, ShadowToast.shownToastCount()); // and the missing-permission warning
		assertEquals(1, WebDatabaseManager.getInstance().settingDB().kvInt("init_times", 0));
		waitFor(() -> session.isConnected() && WebPageManager.getInstance().getVersion() == 1);
		assertNotNull(WebPageManager.getInstance().getPage("static_localleaderboard"));
		// Once the pages reach version 1, the next login reports db_version=1.
		assertTrue(relogin().contains("db_version=1"));
	}

	@Test
	public void loginSetsSessionTellsDelegatesSendsCredentialBack() throws Exception {
		sdk.addDelegate(delegate, true);
		startAndLogin();
		int uid = session.getUID();
		File file = new File(host.getFilesDir(), SocialConfig.FILE_CREDENTIAL);
		// The file's bytes, read as a string, must appear in the login query.
		assertTrue(relogin().contains("__credential=" + new String(IOUtils.dataFromFile(file))));
		sdk.handleResponse(new JSONArray("[-3]"));
		assertFalse(file.exists());
		// A new device id with no credential file logs in as another account.
		SysUtils.ANDROID_ID = "another-device";
		relogin();
		int other = session.getUID();
		String n = "player" + uid;
		// Two updates for the first login and the relogin, then the account change, then the new
		// player's update.
		assertEquals(Arrays.asList(n, n, uid + ">" + other, "player" + other), heard);
		sdk.handleResponse(new JSONArray("[-2]"));
		session.clear();
		// Auto-login off and a cleared session force the welcome screen; the flag is read before
		// autoLogin is put back.
		boolean forced = sdk.isForceShowWelcome();
		Field autoLogin = SocialInternal.class.getDeclaredField("autoLogin");
		autoLogin.setAccessible(true);
		autoLogin.set(sdk, true); // the singleton outlives this test
		assertTrue(forced);
	}

	@Test
	public void loginRetriedWithGrowingDelayOfflineOrFailing() throws Exception {
		ConnectivityManager cm = host.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		sdk.initialize(host, config("test-key", 3));
		idleFor(4000); // offline: tried at 1.5 s, next 3 s later
		assertFalse(StubHttpServer.requestLog().toString().contains("json_login"));
		shadowOf(cm).setActiveNetworkInfo(network);
		StubHttpServer.stop();
		idleFor(500); // fails: next 12 s later
		// The failed attempt must end before the server comes back.
		waitFor(() -> !CacheManager.getWebCache().isLoggingIn());
		StubHttpServer.start();
		// 11 s into the 12 s delay no login has run; one more second reaches it.
		idleFor(11000);
		assertFalse(session.isConnected());
		idleFor(1000);
		waitFor(session::isConnected);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Logs in again; returns the login the server saw. */
	private String relogin() {
		String key = session.getSessionKey();
		CacheManager.getWebCache().tryLogin();
		waitFor(() -> !key.equals(session.getSessionKey()));
		// Keeps the last json_login entry in the log.
		return StubHttpServer.requestLog().stream().filter(s -> s.contains("json_login")).reduce((x, y) -> y).get();
	}
}
