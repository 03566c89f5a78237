/*
 * Drives the SDK's socket channel against StubSocketServer. Each test logs in over HTTP and opens
 * a WebActivity so the channel starts, then pushes server frames or reads the frames the client
 * sent. The stub server starts before every test and stops only after the SDK is disposed. The
 * connection delegate and the upload listener append to one shared list, heard, and tests compare
 * its order. waitFor polls each condition, because the channel's effects arrive asynchronously.
 */
package com.jalvedex.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalvedex.*;
import com.jalvedex.db.*;
import com.jalvedex.net.vSocketConnector;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.social.internal.*;
import com.jalvedex.stubserver.*;
import com.jalvedex.web.*;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The socket channel an SDK screen starts, and dispose followed by a new start. */
public class ChannelTest extends SdkTestBase {
	private final SocialSessionInternal session = SocialSessionInternal.getInstance();
	/**
	 * Synchronized since callbacks may append while waitFor reads it from the test thread.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Records connection changes as "lost" or "established" so tests can assert their order.
	 */
	private final PotpConnectionDelegate delegate = new PotpConnectionDelegate() { // held here: kept weakly
		public void onConnectionLost() { heard.add("lost"); }
		public void onConnectionEstablished() { heard.add("established"); }
	};
	/**
	 * Records upload results as "uploaded id pid" or "failed id"; tests register it under id 0
	 * before pushing upload results.
	 */
	private final PotpPhotoUploadHelper.Listener uploads = new PotpPhotoUploadHelper.Listener() {
		public void onImageUploaded(int id, int pid) { heard.add("uploaded " + id + " " + pid); }
		public void onImageUploadFailed(int id) { heard.add("failed " + id); }
	};

	@Before
	public void startSocketServer() throws Exception {
		StubSocketServer.start();
	}

	@After
	@Override
	public void disposeSdk() {
		// The base disposal runs first, so the channel is torn down while the stub server still
		// runs.
		super.disposeSdk();
		StubSocketServer.stop();
	}

	/**
	 * Builds the Vector form in which the stub server takes and reports frames; its toString, such
	 * as "[1, 2, x]", is what count matches.
	 */
	private static Vector<Object> v(Object... a) {
		return new Vector<>(Arrays.asList(a));
	}

	/**
	 * Counts the elements whose toString starts with prefix; "[1, " matches each frame whose first
	 * element is 1, which is the login frame.
	 */
	private static long count(List<?> l, String prefix) {
		return l.stream().filter(x -> x.toString().startsWith(prefix)).count();
	}

	/** Logs in, opens an SDK screen (it starts the channel) and waits for the channel's login. */
	private ActivityController<WebActivity> loginAndOpenScreen(int logins) {
		startAndLogin();
		// Added before the screen opens, so this start's connect is heard.
		Papaya.papaya.addConnectionDelegate(delegate);
		ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
				new Intent(host, WebActivity.class).putExtra(WebConstants.Extras.ACTIVE_TAB_URL, "static_home")).setup();
		// logins is cumulative over the test, so a second start in the same test passes 2; heard
		// must also contain "established".
		waitFor(() -> count(StubSocketServer.received(), "[1, ") == logins && heard.contains("established"));
		return web;
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void channelLogsInRunsServerCommandsAndSends() {
		loginAndOpenScreen(1);
		// The first frame must be the login: 1, then the session's uid and key, then the SDK
		// version.
		assertEquals(v(1, session.getUID(), session.getSessionKey(), PapayaConfig.VERSION), StubSocketServer.received().get(0));
		waitForToast("Welcome " + session.getUID());
		// Pages at version 1 make the later push of 2 newer and the push of 1 not newer.
		waitFor(() -> WebPageManager.getInstance().getVersion() == 1);
		PotpPhotoUploadHelper.register(0, uploads);
		// Together these pushes are expected to show a toast, set the fun fact, report one upload
		// success and one failure, store two settings and request one page update.
		StubSocketServer.push(v(99, 0, "info"));
		StubSocketServer.push(v(36, "new fact"));
		StubSocketServer.push(v(71, 1, 5, 9, 0));
		StubSocketServer.push(v(71, 0, 6));
		StubSocketServer.push(v(108, "k", "v"));
		StubSocketServer.push(v(109, "chat", 1));
		StubSocketServer.push(v(107, 1)); // not newer: no request
		StubSocketServer.push(v(107, 2));
		Database db = WebDatabaseManager.getInstance().settingDB();
		// Waits for the last effects before asserting all of them at once.
		waitFor(() -> heard.contains("failed 6") && db.kvString("feature_chat", null) != null
				&& StubHttpServer.requestLog().contains("/social/json_pageupdate?version=1"));
		assertEquals("info", ShadowToast.getTextOfLatestToast());
		assertEquals("new fact", Papaya.papaya.getFunFact());
		assertEquals(Arrays.asList("established", "uploaded 5 9", "failed 6"), heard);
		assertEquals("v", db.kvString("k", null));
		assertEquals("1", db.kvString("feature_chat", null));
		// Exactly one request shows that the push of version 1 asked for nothing.
		assertEquals(1, count(StubHttpServer.requestLog(), "/social/json_pageupdate?version=1"));
		Papaya.send(50, "hi", new byte[0], null);
		// The byte array appears in the server's record by its default array toString, "[B...",
		// which the prefix matches.
		waitFor(() -> count(StubSocketServer.received(), "[50, hi, [B") == 1);
		StubSocketServer.push(v(201, "localhost")); // a new host: connect there and log in again
		// A second login frame and the lost notice show that the old connection closed and a new
		// one logged in.
		waitFor(() -> count(StubSocketServer.received(), "[1, ") == 2 && heard.contains("lost"));
	}

	@Test
	public void disposeTearsDownAndInitializeStartsAgain() {
		ActivityController<WebActivity> web = loginAndOpenScreen(1);
		StubSocketServer.push(v(36, "kept fact"));
		waitFor(() -> "kept fact".equals(Papaya.papaya.getFunFact()));
		PotpPhotoUploadHelper.register(0, uploads);
		Database db = WebDatabaseManager.getInstance().settingDB();
		String key = session.getSessionKey();
		// The fun fact pushed before dispose must survive it; the upload listener registered
		// before it must not.
		SocialInternal.getInstance().dispose();
		idle();
		assertFalse(Papaya.papaya.isRunning());
		assertTrue(web.get().isFinishing());
		assertNull(CacheManager.getWebCache());
		// Reading the closed settings database is expected to throw.
		assertThrows(IllegalStateException.class, () -> db.kvInt("init_times", 0));
		// Sent after dispose; heard must stay without an upload entry.
		PotpPhotoUploadHelper.onImageUploaded(1, 2);
		waitFor(() -> StubSocketServer.clientCount() == 0 && heard.contains("lost"));
		assertEquals(Arrays.asList("established", "lost"), heard); // no upload heard: listeners dropped

		// Cleared so loginAndOpenScreen waits for a fresh "established", not the first start's.
		heard.clear();
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		waitFor(() -> !key.equals(session.getSessionKey())); // logged in again
		// init_times counts starts across dispose, so the second initialize gives 2.
		assertEquals(2, WebDatabaseManager.getInstance().settingDB().kvInt("init_times", 0));
		// 2 because the server's record still holds the first start's login frame.
		loginAndOpenScreen(2);
		assertEquals("kept fact", Papaya.papaya.getFunFact()); // the record saved by dispose
	}

	@Test
	public void frameOverOneMiBClosesTheChannel() {
		WebActivity web = loginAndOpenScreen(1).get();
		StubSocketServer.push(v(20, new byte[(1 << 20) - 15])); // a frame of exactly 1 MiB is read
		StubSocketServer.push(v(19, "still open"));
		waitForToast("still open");
		// A payload of 2^20 bytes pushes the frame past 1 MiB; the channel must close, drop the
		// client and show "Connection lost".
		StubSocketServer.push(v(20, new byte[1 << 20]));
		waitFor(() -> heard.contains("lost") && StubSocketServer.clientCount() == 0
				&& shownView(web.getWindow().getDecorView(), "Connection lost") != null);
	}

	@Test
	public void framesSentFromTwoThreadsAtOnceArriveWhole() throws InterruptedException {
		// Only the SDK is started; this connector is built by hand and never through a screen.
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		vSocketConnector con = new vSocketConnector(null) {
			{ // a pause after each queued header, where the other sender could slip in
				sendbuffer = new Vector<byte[]>() {
					@Override
					public void addElement(byte[] b) {
						super.addElement(b);
						if (b.length == 4)
							LangUtils.safeSleep(1);
					}
				};
			}
		};
		con.connect("127.0.0.1", StubSocketServer.PORT);
		// Two bursts of 100 run at once, so the server must record 200 whole frames; interleaved
		// pieces from the two senders would not parse as "[51, ...".
		Runnable burst = () -> { for (int i = 0; i < 100; i++) con.send(v(51, i)); };
		Thread other = new Thread(burst);
		other.start();
		burst.run();
		other.join();
		waitFor(() -> count(StubSocketServer.received(), "[51, ") == 200);
		con.close();
	}

	@Test
	public void zlibCommandIsUnwrappedAndRegisteredHandlerGoesFirst() {
		loginAndOpenScreen(1);
		// The wrapped frame must be unwrapped and run as a plain toast command.
		StubSocketServer.push(StubSocketServer.wrapZlib(v(19, "zipped")));
		waitForToast("zipped");
		// From here both plain and unwrapped frames of 19 reach this handler, and the toast stays
		// "zipped".
		Papaya.papaya.registerCmds(s -> heard.add(s.toString()), 19);
		StubSocketServer.push(v(19, "plain"));
		StubSocketServer.push(StubSocketServer.wrapZlib(v(19, "inner")));
		waitFor(() -> heard.contains("[19, inner]"));
		assertEquals(Arrays.asList("established", "[19, plain]", "[19, inner]"), heard);
		assertEquals("zipped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newScreenCancelsTheDisconnectTask() {
		loginAndOpenScreen(1).destroy(); // the last screen gone: closes in 3 min
		// Opened within the 3 minutes, this screen keeps the channel running past them.
		ActivityController<WebActivity> second = Robolectric.buildActivity(WebActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(Papaya.papaya.isRunning());
		second.destroy();
		// With no screen left, the next 3 minutes end with the channel stopped and its socket
		// closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertFalse(Papaya.papaya.isRunning());
		waitFor(() -> StubSocketServer.clientCount() == 0);
	}
}
