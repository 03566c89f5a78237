package com.jalvedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.stubserver.StubHttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the server stand-in, and gives the game's side: a host activity and the SDK config. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Activity host;

	@Before
	public void startServer() throws Exception {
		StubHttpServer.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void disposeSdk() {
		SocialInternal.getInstance().dispose();
		idle();
		SocialSessionInternal.getInstance().clear();
		StubHttpServer.stop();
	}

	protected static PPYSocial.Config config(final String apiKey, final int timesToRegistration) {
		return new PPYSocial.Config() {
			public String getApiKey() { return apiKey; }
			public String getChinaApiKey() { return null; }
			public PPYSNSRegion getSNSRegion() { return PPYSNSRegion.GLOBAL; }
			public String getPreferredLanguage() { return "auto"; }
			public String getAndroidMapsAPIKey() { return "maps-key"; }
			public int timeToShowRegistration() { return timesToRegistration; }
			public int getBillingChannels() { return 0; }
			public boolean isLeaderboardVisible() { return true; }
			public boolean isSkipEnabledInRegistration() { return true; }
			public Class getRClass() { return R.class; }
		};
	}

	/** Starts the SDK as a game does and waits for the login to give a session. */
	protected void startAndLogin() {
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		waitFor(() -> PPYSession.getInstance().isConnected());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
