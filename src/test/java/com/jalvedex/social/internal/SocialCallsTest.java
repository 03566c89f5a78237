/*
 * Exercises the calls a game makes after login against StubHttpServer: scores, newsfeed posts,
 * queries and challenges, accepting a challenge, and achievements. Rec serves as every delegate
 * and appends each callback to got. await(n) waits for the n-th entry and returns it, so each step
 * asserts on the callback it just caused. Balances, scores and posts are read back from the stub
 * to check what reached the server.
 */
package com.jalvedex.social.internal;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.SdkTestBase;
import com.jalvedex.achievement.*;
import com.jalvedex.social.*;
import com.jalvedex.social.internal.achievement.PPYUrlAchievementRequest;
import com.jalvedex.social.internal.view.AcceptChallengeDialog;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.*;

import java.io.File;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Scores, newsfeed, queries, challenges and achievements as a game calls them. */
public class SocialCallsTest extends SdkTestBase {
	/** Records what the SDK tells a query or achievement delegate. */
	static class Rec implements PPYSocialQuery.QueryDelegate, PPYAchievementDelegate, PPYSocial.Delegate {
		final List<Object> got = new ArrayList<>();
		public void onQueryResponse(PPYSocialQuery q, JSONObject j) { got.add(j); }
		public void onQueryFailed(PPYSocialQuery q, String e) { got.add("failed " + e); }
		public void onListSuccess(List<PPYAchievement> l) { got.add(l); }
		public void onListFailed() { got.add("list failed"); }
		public void onLoadSuccess(PPYAchievement a) { got.add(a); }
		public void onUnlockSuccess(boolean u) { got.add(u); }
		public void onDownloadIconSuccess(Bitmap b) { got.add(b); }
		public void onSessionUpdated() { }
		public void onScoreUpdated() { got.add("scores"); }
		public void onAccountChanged(int a, int b) { }
		/**
		 * n counts from 1; waits until at least n entries exist.
		 */
		Object await(int n) { waitFor(() -> got.size() >= n); return got.get(n - 1); }
	}

	private final SocialInternal sdk = SocialInternal.getInstance();
	private final SocialSessionInternal session = SocialSessionInternal.getInstance();
	private final Rec rec = new Rec();

	@Test
	public void scoresAreAddedSetAndTakenFromTheServer() {
		startAndLogin();
		sdk.addDelegate(rec, false);
		// updateScore adds to the default score, 10 + 5 = 15, which the server later holds under
		// "default".
		sdk.updateScore(10, null);
		sdk.updateScore(5, null);
		assertEquals(15, session.getScore());
		sdk.setScore(100, "my board");
		// The third onScoreUpdated, one for each score call, shows all three have finished.
		rec.await(3);
		Map<String, Integer> server = StubHttpServer.scores(session.getUID());
		assertEquals(Integer.valueOf(15), server.get("default"));
		assertEquals(Integer.valueOf(100), server.get("my board"));
		assertEquals(100, session.getScore("my board"));
		// Each board keeps a local SQLite file named by the md5 of its name, with one row holding
		// its score.
		File f = Papaya.getApplicationContext().getDatabasePath("com.jalvedex.social.score" + IOUtils.md5("my board"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT score FROM scores", null);
		assertTrue(c.moveToFirst() && c.getInt(0) == 100 && c.getCount() == 1);
		c.close();
		db.close();
	}

	@Test
	public void newsfeedPostReachesServerAndEmptyOneSendsNothing() {
		startAndLogin();
		int uid = session.getUID();
		// The empty message is dropped, so the server holds only the second post, with its type as
		// "2".
		sdk.postNewsfeed("", "static_home");
		sdk.postNewsfeed("hi & bye", "static_home", 2);
		waitFor(() -> !StubHttpServer.newsfeed(uid).isEmpty());
		Map<String, String> post = StubHttpServer.newsfeed(uid).get(0);
		assertEquals("hi & bye", post.get("message"));
		assertEquals("2", post.get("type"));
		assertEquals(1, StubHttpServer.newsfeed(uid).size());
	}

	@Test
	public void queriesChallengesAndNicknameGoThroughQueryEndpoint() throws Exception {
		startAndLogin();
		StubHttpServer.setBalance(session.getUID(), 42);
		sdk.submitQuery(new PPYSocialQuery("papayas", rec));
		// The query reply carries the balance set on the stub.
		assertEquals(42, ((JSONObject) rec.await(1)).getInt("papayas"));
		PPYSocialChallengeRecord r = new PPYSocialChallengeRecord();
		r.setReceiverUserID(session.getUID());
		r.setPayload("level 3");
		sdk.sendChallenge(r, rec);
		int rid = ((JSONObject) rec.await(2)).getInt("rid");
		sdk.updateChallengeStatus(rid, 2, rec);
		assertEquals(1, ((JSONObject) rec.await(3)).getInt("status"));
		// An empty nickname returns null without a callback, so the next entry is the rename's.
		assertNull(session.updateNickname("", rec));
		session.updateNickname("Neo", rec);
		assertEquals("Neo", ((JSONObject) rec.await(4)).getString("name"));
		PPYSocialQuery cancelled = new PPYSocialQuery("papayas", rec);
		// A cancelled query sends no request yet still adds a fifth entry.
		cancelled.cancel();
		int sent = StubHttpServer.requestLog().size();
		sdk.submitQuery(cancelled);
		rec.await(5);
		assertEquals(sent, StubHttpServer.requestLog().size());
	}

	@Test
	public void acceptedChallengeIsBuiltAndTold() {
		startAndLogin();
		PPYSocialChallengeRecord r = new PPYSocialChallengeRecord();
		r.setChallengeDefinitionID(8);
		// The cast stores 250 as a negative byte, so the payload checks a value above 127.
		r.setPayloadBinary(new byte[] {1, 2, (byte) 250});
		sdk.sendChallenge(r, rec);
		int rid = ((JSONObject) rec.await(1)).optInt("rid");
		List<PPYSocialChallengeRecord> accepted = new ArrayList<>();
		// The listener gets the record that acceptChallenge fetches.
		SocialChallengeServiceInternal.instance().addListener(accepted::add);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		AcceptChallengeDialog dialog = new AcceptChallengeDialog(screen);
		dialog.acceptChallenge(rid);
		assertTrue(dialog.isShowing());
		waitFor(() -> !accepted.isEmpty());
		PPYSocialChallengeRecord got = accepted.get(0);
		assertEquals(rid, got.getRecordID());
		assertEquals(8, got.getChallengeDefinitionID());
		assertEquals(session.getUID(), got.getSenderUserID());
		assertArrayEquals(new byte[] {1, 2, (byte) 250}, got.getPayloadBinary());
		// The accept closes the dialog and finishes its activity.
		assertTrue(screen.isFinishing());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void queryFailuresReachDelegate() {
		startAndLogin();
		sdk.updateChallengeStatus(99999, 2, rec);
		// An unknown record id fails with the server's message.
		assertEquals("failed unknown challenge", rec.await(1));
		StubHttpServer.stop();
		sdk.submitQuery(new PPYSocialQuery("papayas", rec));
		// With the server down, the failure message is null.
		assertEquals("failed null", rec.await(2));
	}

	@Test
	public void achievementsListLoadUnlockAndIcon() {
		startAndLogin();
		sdk.getAchievementList(rec);
		assertEquals(3, ((List<?>) rec.await(1)).size());
		sdk.loadAchievement(3, rec);
		assertEquals("Hidden Room", ((PPYAchievement) rec.await(2)).getTitle());
		PPYAchievement a = new PPYAchievement(2, "High Scorer", "", false, false);
		new PPYUrlAchievementRequest(a, rec).unlock();
		// The unlock stays in the achievement database until the server confirms it, then is
		// removed.
		assertEquals("2", sdk.getAchievementDatabase().stringList());
		assertEquals(true, rec.await(3));
		assertEquals("", sdk.getAchievementDatabase().stringList());
		new PPYUrlAchievementRequest(a, rec).downloadicon();
		assertEquals(16, ((Bitmap) rec.await(4)).getWidth());
		// The icon is cached under the md5 of its URL.
		File icon = new File(CacheManager.getWebCache().getCacheDir(),
				IOUtils.md5(WebUtils.createURL("achievementicon?id=2").toString()));
		waitFor(icon::exists);
	}

	@Test
	public void failedUnlockIsSentInNextList() {
		startAndLogin();
		String key = session.getSessionKey();
		// An expired key fails the unlock; the stored unlock is then sent with the next list as
		// unlock=1 and cleared.
		session.setSessionKey("expired");
		new PPYUrlAchievementRequest(new PPYAchievement(1, "First Steps", "", false, false), rec).unlock();
		assertEquals("list failed", rec.await(1));
		session.setSessionKey(key);
		sdk.getAchievementList(rec);
		assertTrue(((PPYAchievement) ((List<?>) rec.await(2)).get(0)).isUnlocked());
		assertTrue(StubHttpServer.requestLog().stream().anyMatch(u -> u.contains("json_achievementlist?all=1&unlock=1&")));
		assertEquals("", sdk.getAchievementDatabase().stringList());
	}
}
