/*
 * Drives the SDK's overlay dialogs and messages after a login, finding the shown views by their
 * text. One test walks recommendMyApp through its default text, a cancel and a custom text, then
 * checks the newsfeed posts that StubHttpServer received. The other feeds server responses that
 * raise title messages, clicks one to open a tab, and shows a game message with its own click
 * listener. It then moves the main looper clock forward to check when each message goes away.
 */
package com.jalvedex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.SdkTestBase;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.web.WebConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class OverlayTest extends SdkTestBase {
	@Test
	public void recommendPostsNewsfeed() {
		startAndLogin();
		int uid = PPYSession.getInstance().getUID();
		SocialInternal sdk = SocialInternal.getInstance();
		// A null message shows the default text asserted below.
		sdk.recommendMyApp(null);
		String text = "I'm playing Social SDK. Come and play with me!";
		assertNotNull(shownView(text));
		// This click sends the first post, with the default text and type "1".
		shownView("Recommend").performClick();
		sdk.recommendMyApp("Try my game");
		// Cancel closes the dialog and posts nothing, which is why the newsfeed later holds two
		// posts and not three.
		shownView("Cancel").performClick();
		assertNull(shownView("Try my game"));
		sdk.recommendMyApp("Try my game");
		shownView("Recommend").performClick();
		// Posting runs asynchronously, so the test polls the server's record until both posts
		// arrive.
		waitFor(() -> StubHttpServer.newsfeed(uid).size() == 2);
		assertEquals(text, StubHttpServer.newsfeed(uid).get(0).get("message"));
		assertEquals("1", StubHttpServer.newsfeed(uid).get(0).get("type"));
		assertEquals("Try my game", StubHttpServer.newsfeed(uid).get(1).get("message"));
		assertEquals("2", StubHttpServer.newsfeed(uid).get(1).get("type"));
		sdk.recommendMyApp(null);
		// Closes a dialog that was left open without any button being clicked.
		PPYActivityManager.hideAllOverlayDialogs();
		assertNull(shownView(text));
	}

	@Test
	public void serverAndGameMessagesShow() throws Exception {
		startAndLogin();
		SocialInternal sdk = SocialInternal.getInstance();
		// A type 5 entry carries an icon URL, a title, a text and the tab its click opens. The
		// 3000 here and the 6000 in the type 6 entry below are display times, as the looper checks
		// at the end show.
		sdk.handleResponse(new JSONArray("[5,\"getavatarhead?uid=7\",\"Level up\",\"You reached level 3\",\"static_home\",3000,\"top\",20]"));
		sdk.handleResponse(new JSONArray("[6,\"\",\"A friend beat your score\",\"\",6000,\"bottom\",40]"));
		// Title and text appear as one view joined by a newline. Its parent is the clickable title
		// message view.
		View title = (View) shownView("Level up\nYou reached level 3").getParent();
		ImageView icon = ((OverlayTitleMessageView<?>) title).getImageView();
		// The icon comes from getavatarhead asynchronously, so the drawable is awaited before the
		// click.
		waitFor(() -> icon.getDrawable() != null);
		title.performClick();
		idle();
		// The click starts an activity whose ACTIVE_TAB_URL extra is the "static_home" tab named
		// in the message.
		assertEquals("static_home", shadowOf(host.getApplication()).getNextStartedActivity()
				.getStringExtra(WebConstants.Extras.ACTIVE_TAB_URL));
		List<String> clicks = new ArrayList<>();
		// Shown with no icon, for 4000 ms in the centre. The lambda records each click so the
		// count can be checked.
		sdk.createOverlayMessage(null, "Game says hi", v -> clicks.add("hi")).show(4000, Gravity.CENTER, 0);
		((View) shownView("Game says hi").getParent()).performClick();
		assertEquals("[hi]", clicks.toString());
		// After 3500 ms the 3000 ms message is gone but the 6000 ms one remains. Another 3000 ms
		// (6500 in all) passes both 6000 and 4000.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertNull(shownView("Level up\nYou reached level 3"));
		assertNotNull(shownView("A friend beat your score"));
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertNull(shownView("A friend beat your score"));
		assertNull(shownView("Game says hi"));
	}
}
