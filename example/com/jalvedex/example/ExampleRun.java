/*
 * Runs the example end to end as a Robolectric test. It starts local HTTP and socket servers and
 * builds ExampleActivity through its full setup. It then pumps the main looper until the session
 * reports connected or 15 seconds pass. Finally it prints the connection state, session key,
 * session object and the HTTP server's request log.
 */
package com.jalvedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvedex.social.PPYSession;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.stubserver.StubSocketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the example under Robolectric against the server stand-in and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		StubHttpServer.start();
		StubSocketServer.start();
		Robolectric.buildActivity(ExampleActivity.class).setup();
		// Each pass runs the tasks queued on the main looper, then sleeps 20 ms. With the 15000 ms
		// limit that is at most about 750 passes.
		long end = System.currentTimeMillis() + 15000;
		while (!PPYSession.getInstance().isConnected() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// This point is reached whether or not the connection came up; the first printed line
		// shows which.
		SocialSessionInternal s = SocialSessionInternal.getInstance();
		System.out.println("connected: " + s.isConnected() + ", session key: " + s.getSessionKey());
		System.out.println(s);
		System.out.println("server saw: " + StubHttpServer.requestLog());
	}
}
