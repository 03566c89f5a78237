/*
 * Checks which screen each SDK entry point opens by reading the next started activity and, for a
 * WebActivity, building it to see what its WebView loaded. opened reduces this to one string:
 * "welcome" for another activity, "toast" plus the text when nothing started, and otherwise the
 * tab extra and the page with the web host and session key stripped. The SDK singleton is shared
 * across tests, so its autoLogin field is set back to true after each test.
 */
package com.jalvedex.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.jalvedex.R;
import com.jalvedex.SdkTestBase;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebConstants;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The SDK screens the game opens, and the entrance banner. */
public class ScreensTest extends SdkTestBase {
	private final SocialInternal sdk = SocialInternal.getInstance();

	@After
	public void autoLoginBackOn() throws Exception {
		// Reached by name through reflection, so renaming the field breaks this reset.
		Field f = SocialInternal.class.getDeclaredField("autoLogin");
		f.setAccessible(true);
		f.set(sdk, true); // the singleton outlives the test
	}

	/** The screen the last call started: "welcome", the toast shown instead, or the web screen's tab and what it loaded. */
	private String opened() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Nothing started means the call showed a toast instead.
		if (i == null)
			return "toast " + ShadowToast.getTextOfLatestToast();
		if (!i.getComponent().getClassName().equals(WebActivity.class.getName()))
			return "welcome";
		// The WebView is expected as the first child of the content's first child.
		ViewGroup content = Robolectric.buildActivity(WebActivity.class, i).setup().get().findViewById(android.R.id.content);
		ShadowWebView web = shadowOf((android.webkit.WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		// With no URL loaded, the page came in as data and is reported as "offline" with its base
		// URL and HTML.
		String page = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
				: "offline " + web.getLastLoadDataWithBaseURL().baseUrl + " " + web.getLastLoadDataWithBaseURL().data;
		String sid = SocialSessionInternal.getInstance().getSessionKey();
		return i.getStringExtra(WebConstants.Extras.ACTIVE_TAB) + " "
				+ page.replace(PapayaConfig.DEFAULT_WEB_HOST, "").replace("sid=" + sid, "sid");
	}

	@Test
	public void eachShowCallOpensItsPage() {
		startAndLogin();
		waitFor(() -> WebPageManager.getInstance().getVersion() == 1);
		// Entry ui is what show(host, ui) must open; "null" means no tab extra was set.
		String[] pages = {"home static_home?sid", "home static_friends?sid", "null static_photos?sid",
				"null static_mail?sid", "null static_newavatarnavi?sid", "null static_leaderboard?sid",
				"null offline static_localleaderboard " + WebPageManager.getInstance().getPage("static_localleaderboard"),
				"null static_invite?sid", "null static_achievement?sid", "circle static_mycircles?sid",
				"toast LBS is not enabled", "null static_challenge_list?sid", "null static_moreapps?sid"};
		for (int ui = 0; ui < pages.length; ui++) {
			sdk.show(host, ui);
			assertEquals("ui " + ui, pages[ui], opened());
		}
		// The uid is expected in the home page query ahead of the sid.
		sdk.showHome(host, 77);
		assertEquals("home static_home?uid=77&sid", opened());
		sdk.showLeaderboard(host, "b1", true);
		assertEquals("null static_leaderboard?name=b1&sid", opened());
		sdk.showChat(host); // "friends://" in the chat tab: the friends page
		assertEquals("chat static_friends?sid", opened());
	}

	@Test
	public void showUrlRoutesItsSchemesAndOpensAnyOtherPage() {
		startAndLogin();
		// The chat, lbs and login schemes are routed, a relative page gets the host and sid, the
		// host prefix is not doubled, and another host's URL loads unchanged without sid.
		String[][] cases = {{"chat://", "chat static_friends?sid"}, {"lbs://", "toast LBS is not enabled"},
				{"login://", "welcome"}, {"static_invite?x=1", "null static_invite?x=1&sid"},
				{PapayaConfig.DEFAULT_WEB_HOST + "static_abc", "null static_abc?sid"},
				{"http://other.example/page", "null http://other.example/page"}};
		for (String[] c : cases) {
			sdk.showURL(host, c[0]);
			assertEquals(c[0], c[1], opened());
		}
	}

	@Test
	public void welcomeScreenStandsInWhileAutoLoginIsOffAndLogsIn() throws Exception {
		sdk.initialize(host, config("test-key", 0)); // registration due at the first start: no login
		assertEquals("welcome", opened());
		// After this response the welcome screen still stands in for show.
		sdk.handleResponse(new JSONArray("[-2]")); // the server turned auto-login off
		sdk.show(host, 0);
		assertEquals("welcome", opened());
		ViewGroup screen = Robolectric.buildActivity(SocialRegistrationActivity.class).setup().get()
				.findViewById(android.R.id.content);
		// Building the registration screen is expected to record welcome_page as 1.
		assertEquals(1, WebDatabaseManager.getInstance().settingDB().kvInt("welcome_page", 0));
		ViewGroup ui = (ViewGroup) screen.getChildAt(0);
		assertEquals("Skip", ((TextView) ui.getChildAt(2)).getText().toString());
		// Child 1 of the screen's layout is expected to be the login control, and child 2 the Skip
		// text.
		ui.getChildAt(1).performClick(); // login
		waitFor(() -> PPYSession.getInstance().isConnected());
		sdk.show(host, 0);
		// Once connected, show no longer opens the welcome screen.
		assertEquals("home static_home?sid", opened());
	}

	@Test
	public void offlinePageComesFromTheStoredPages() throws Exception {
		startAndLogin();
		waitFor(() -> WebPageManager.getInstance().getVersion() == 1);
		// This response replaces the stored page body that the offline screen must show.
		sdk.handleResponse(new JSONArray("[-1, 2, [[\"static_localleaderboard\", \"<p>kept</p>\"]]]"));
		StubHttpServer.stop();
		sdk.showLeaderboard(host, "b1", false);
		// With the HTTP server stopped, the leaderboard falls back to the stored page, with the
		// board name in its base URL.
		assertEquals("null offline static_localleaderboard?name=b1 <p>kept</p>", opened());
	}

	@Test
	public void bannerShowsAvatarAndRotatingNewsAfterLoginAndOpensTheirLinks() throws Exception {
		sdk.initialize(host, config("test-key", 3));
		PPYEntranceView banner = new PPYEntranceView(host);
		host.setContentView(banner);
		ImageView avatar = banner.findViewById(R.id.avaicon);
		TextSwitcher news = banner.findViewById(R.id.bantext);
		// Robolectric's ViewAnimator shadow keeps its own index, so setText always fills child 1.
		TextView latest = (TextView) news.getChildAt(1);
		waitFor(() -> avatar.getDrawable() != null && latest.getText().toString().startsWith("Welcome home"));
		assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		String name = SocialSessionInternal.getInstance().getNickname();
		assertEquals("Welcome home, " + name, latest.getText().toString());
		// Four seconds rotate the news by one line; a click opens the page of the line shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(name + ", see what your friends are doing", latest.getText().toString());
		news.performClick();
		assertEquals("null static_friends?sid", opened());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Welcome home, " + name, latest.getText().toString());
		news.performClick();
		assertEquals("home static_home?sid", opened());
		// A login response for another uid must refresh the banner with that player's name.
		sdk.handleResponse(new JSONArray("[0, 2002, \"k2\", 3600, \"other\"]")); // another account
		waitFor(() -> latest.getText().toString().contains("player2002"));
	}
}
