package com.jalvedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;

/** Starts the server stand-in, and gives the game's side: a host activity and the SDK config. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Activity host;
	protected ActivityController<Activity> hostController;

	@Before
	public void startServer() throws Exception {
		StubHttpServer.start();
		hostController = Robolectric.buildActivity(Activity.class).setup();
		host = hostController.get();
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
		// The SDK follows activities from its start on: the game's is seen when it next resumes.
		hostController.pause().resume();
		waitFor(() -> PPYSession.getInstance().isConnected());
	}

	/** The shown view over the host whose text, trimmed, is text; null if none. */
	protected View shownView(String text) {
		return shownView(host.getWindow().getDecorView(), text);
	}

	protected static View shownView(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shownView(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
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
